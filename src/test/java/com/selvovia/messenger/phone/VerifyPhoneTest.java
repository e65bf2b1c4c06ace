/*
 * Walks the phone verification screens of ChangePhoneActivity under Robolectric against a live
 * server. openPhoneScreen logs in a fresh account, builds the activity and waits for the number
 * fragment; each flow then enters a number, confirms the dialog and waits for the SMS prompt, with
 * the code arriving either in a synthetic SMS_RECEIVED broadcast built by smsIntent or as key
 * presses. Toasts are read back as the app's toast broadcasts through lastToast and waitForToast.
 * tearDown destroys the activity in controller when one was built, then closes the session.
 */
package com.selvovia.messenger.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.ChangePhoneActivity;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.ui.fragments.CheckPhoneFragment;
import com.selvovia.messenger.ui.fragments.PromptSmsFragment;

import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/** Verify a phone from Settings (ChangePhoneActivity → CheckPhoneFragment → PromptSmsFragment). */
@RunWith(RobolectricTestRunner.class)
public class VerifyPhoneTest {

    /**
     * Set by openPhoneScreen; it stays null in the MainActivity test, which is why tearDown checks
     * it.
     */
    private ActivityController<ChangePhoneActivity> controller;
    private ChangePhoneActivity activity;
    /**
     * Name of the account registered by login; the last flow reads this account's vCard back from
     * the server.
     */
    private String user;

    @After
    public void tearDown() {
        // detaches the fragments, which takes them off the static SMS listener list
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppTestSupport.closeSession();
    }

    @Test
    public void codeFromIncomingSmsVerifiesThePhone() {
        String digits = openPhoneScreen();
        // The number is typed without its country code; the +1 form is what the code is fetched
        // for and what the vCard must end up holding.
        String phone = "+1" + digits;
        enterNumber(digits);
        shadowOf(activity).clickMenuItem(R.id.next);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForFragment(PromptSmsFragment.class);
        // The code the server issued for this number, fetched so the SMS can carry it.
        String code = AppTestSupport.smsCode(phone);

        // The code reaches the app only inside the broadcast message text, with nothing typed, so
        // the prompt fragment must pick it out of that text.
        activity.sendBroadcast(smsIntent("+15555550100", "Your verification code: " + code));

        // Finishing the activity is the sign of success; the result code and the TEL field are
        // checked only after it.
        AppTestSupport.idleUntil("verified", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(phone, AnsaApplication.getCurrentUser().getField("TEL"));
        // one SMS, one verification: no late "wrong code" error after the success
        AppTestSupport.idleFor(1000);
        // Null means no toast broadcast at all during the test, not merely none after the wait.
        assertEquals(null, lastToast());
    }

    @Test
    public void numberChecksAsYouTypeOnNextAndOnTheServer() throws Exception {
        String taken = openPhoneScreen();
        // A second account saves this number into its vCard, so the number is already taken when
        // this account submits it.
        Peer holder = Peer.registered(AppTestSupport.uniqueName("php"));
        VCard card = new VCard();
        card.setField("TEL", "+1" + taken);
        card.save(holder.connection);
        holder.close();

        EditText number = enterNumber("2025550123");
        // Ten digits are shown grouped 3-3-4 with dashes while typing.
        assertEquals("202-555-0123", number.getText().toString());
        assertTrue(nextItem().isEnabled());
        // Five digits leave the Next item disabled.
        enterNumber("20255");
        assertFalse(nextItem().isEnabled());

        // Clicking through the shadow still reaches the handler while the item is disabled, so the
        // five-digit number yields phone_error.
        shadowOf(activity).clickMenuItem(R.id.next);
        assertEquals(activity.getString(R.string.phone_error), lastToast());
        // Eleven digits starting with 0, and below with 1, are both refused with
        // phone_prefix_error.
        enterNumber("02025550123");
        shadowOf(activity).clickMenuItem(R.id.next);
        assertEquals(activity.getString(R.string.phone_prefix_error), lastToast());
        enterNumber("12025550123");
        shadowOf(activity).clickMenuItem(R.id.next);
        assertEquals(activity.getString(R.string.phone_prefix_error), lastToast());

        // a number another account holds is refused by check_phone
        enterNumber(taken);
        shadowOf(activity).clickMenuItem(R.id.next);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refusal arrives asynchronously, so the toast is polled for; afterwards the number
        // fragment must still be the one shown.
        waitForToast(activity.getString(R.string.error_invite_string));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof CheckPhoneFragment);
    }

    @Test
    public void typedCodesAfterATapAreCheckedAsTypedAndCallMeOpensAfterTheCountdown() throws Exception {
        String digits = openPhoneScreen();
        String phone = "+1" + digits;
        enterNumber(digits);
        shadowOf(activity).clickMenuItem(R.id.next);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final PromptSmsFragment prompt = waitForFragment(PromptSmsFragment.class);
        String code = AppTestSupport.smsCode(phone);
        // Either 9999 or 8888, whichever differs from the issued code, so it is always wrong.
        String wrong = code.equals("9999") ? "8888" : "9999";

        // a tap on the focused field puts the cursor after its text; the typed digits are the code
        EditText field = (EditText) prompt.getView().findViewById(R.id.sms_edit_text);
        field.requestFocus();
        field.setSelection(field.length());
        // Digits go in as key events, one press per digit, so the field's own key handling sees
        // them.
        type(field, wrong);
        assertEquals(wrong, field.getText().toString());
        // The expected toast is the verification-error template wrapped around the forbidden-error
        // text.
        final String error = activity.getString(R.string.sms_verification_error, activity.getString(R.string.error_forbidden));
        waitForToast(error);
        // A wrong code shows an error but leaves the screen open.
        assertFalse(activity.isFinishing());

        final Button call = (Button) prompt.getView().findViewById(R.id.btn_call);
        // Call-me starts disabled behind a countdown.
        assertFalse(call.isEnabled());
        // Advances the main looper's clock by 91 s in one step, running the countdown out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertTrue(call.isEnabled());
        call.performClick();
        // After the click the button is disabled again and must show the call_me_button_call
        // label.
        AppTestSupport.idleUntil("call requested", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !call.isEnabled();
            }
        });
        assertEquals(activity.getString(R.string.call_me_button_call), call.getText().toString());

        // the wrong code deleted key by key, the right one typed the same way
        field.setSelection(field.length());
        // One DEL per digit of the wrong code empties the field, since the cursor was put at its
        // end.
        for (int i = 0; i < wrong.length(); i++) {
            press(field, KeyEvent.KEYCODE_DEL);
        }
        type(field, AppTestSupport.smsCode(phone));
        AppTestSupport.idleUntil("verified", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Success is checked against this account's vCard on the server, not the local copy.
        assertEquals(phone, AppTestSupport.serverVCard(user).getField("TEL"));
    }

    @Test
    public void mainActivityOpensThePhoneCheckWhenTheVCardRequiresIt() {
        login();
        // Marks the logged-in user's vCard as needing a phone before MainActivity is created.
        AnsaApplication.getCurrentUser().setField("ISPHONEREQUIERED", "true");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity must start the phone screen during setup, with flag_key set to true.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ChangePhoneActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("flag_key", false));
        // and again on the login event, with the conversation list in place
        AppTestSupport.idleFor(100);
        // Feeds the handler the message code 55 with a null payload; the phone screen must then be
        // started a second time.
        main.get().handleMessageFromService(55, null);
        assertEquals(ChangePhoneActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        // This controller is local to the test, so it is torn down here rather than in tearDown.
        main.pause().stop().destroy();
    }

    /** Registers a fresh account, opens the phone screen from Settings; returns a fresh US number. */
    private String openPhoneScreen() {
        login();
        controller = Robolectric.buildActivity(ChangePhoneActivity.class).setup();
        activity = controller.get();
        waitForFragment(CheckPhoneFragment.class);
        Random random = new Random();
        // Builds a 10-digit number: 650, a digit from 2 to 9, then six zero-padded random digits;
        // nextInt(8) = 1 and nextInt(1000000) = 42 give 6503000042.
        return "650" + (2 + random.nextInt(8)) + String.format("%06d", random.nextInt(1000000));
    }

    private void login() {
        // Each call registers and logs in a new account under a name kept in user.
        user = AppTestSupport.uniqueName("ph");
        AppTestSupport.registerAndLogin(user, "secret12", user + "@mail.example");
    }

    private static void type(EditText field, String digits) {
        for (char digit : digits.toCharArray()) {
            // Android's KEYCODE_0 to KEYCODE_9 are consecutive, so '7' maps to KEYCODE_0 + 7,
            // which is KEYCODE_7; only digit characters map to digit keys.
            press(field, KeyEvent.KEYCODE_0 + digit - '0');
        }
    }

    private static void press(EditText field, int keyCode) {
        // A down event followed by an up event makes one full key press.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private EditText enterNumber(String digits) {
        EditText number = (EditText) activity.findViewById(R.id.edit_phone);
        // setText fires the field's text watchers; the short idle lets the work they post run
        // before the caller checks the field or the menu.
        number.setText(digits);
        AppTestSupport.idleFor(50);
        return number;
    }

    private MenuItem nextItem() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.next);
    }

    private <T extends Fragment> T waitForFragment(final Class<T> type) {
        AppTestSupport.idleUntil(type.getSimpleName(), 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the single content container, for up to 15 s, until it holds a fragment of
                // the wanted type.
                return type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment));
            }
        });
        // Looked up again after the wait and cast, so the caller gets the fragment actually shown.
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment));
    }

    private static String lastToast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans newest first, so the result is the most recent app toast; other broadcasts such as
        // the SMS are skipped, and null means none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.selvovia.messenger.BaseActivity.TOAST".equals(sent.get(i).getAction())) {
                return sent.get(i).getStringExtra("toast_text");
            }
        }
        return null;
    }

    private static void waitForToast(final String text) {
        AppTestSupport.idleUntil("toast " + text, 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares only the newest toast, and exactly; an older toast with this text stops
                // counting once a newer one arrives.
                return text.equals(lastToast());
            }
        });
    }

    /** An SMS_RECEIVED intent with one GSM SMS-DELIVER PDU (7-bit text) from the given number. */
    static Intent smsIntent(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        String digits = from.replace("+", "");
        // The address length counts digits, not bytes: 11 for 15555550100.
        pdu.write(digits.length());
        pdu.write(0x91);
        // Digits are packed two per byte with the second digit in the high nibble; an odd count is
        // padded with F, so 15555550100 becomes 15555550100F and its first byte is 0x51.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00); // PID
        pdu.write(0x00); // GSM 7-bit
        byte[] time = {0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00};
        pdu.write(time, 0, time.length);
        // The user-data length is the number of characters, not the number of packed bytes that
        // follow.
        pdu.write(text.length());
        // acc holds the pending bits and bits their count; each character adds its low 7 bits
        // above them, and each full byte is flushed from the low end.
        int bits = 0;
        int acc = 0;
        for (int i = 0; i < text.length(); i++) {
            acc |= (text.charAt(i) & 0x7f) << bits;
            bits += 7;
            // After one character bits is 7 and nothing is written; the second raises it to 14,
            // writes one byte and leaves 6.
            while (bits >= 8) {
                pdu.write(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }
        // Leftover bits form a final partial byte; eight characters fill exactly 56 bits, 7 bytes,
        // and need none.
        if (bits > 0) {
            pdu.write(acc & 0xff);
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The extras use the keys of the platform's SMS_RECEIVED broadcast: an array holding one
        // PDU, and the 3gpp format.
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
