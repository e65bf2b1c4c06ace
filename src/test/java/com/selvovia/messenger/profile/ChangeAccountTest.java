/*
 * Exercises the account-editing screens reached from the profile settings, under Robolectric and
 * against a live server. login registers a fresh account with password secret1, opens
 * ProfileActivity and keeps its settings fragment; clickSetting then taps a preference row and
 * returns the activity the profile started for a result. Each flow fills the fields of
 * ChangeActivity or ChangePhoneActivity and presses the menu item. After a successful save,
 * waitForResult hands the child's result back to the profile, so its settings summaries can be
 * checked next to the server's vCard. The screens opened through screens are passed to
 * closeSession in tearDown.
 */
package com.selvovia.messenger.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.ChangeActivity;
import com.selvovia.messenger.ui.activities.ChangePhoneActivity;
import com.selvovia.messenger.ui.activities.ProfileActivity;
import com.selvovia.messenger.ui.fragments.PromptSmsFragment;
import com.selvovia.messenger.ui.fragments.SettingsFragment;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/** Change email, password, name (ChangeActivity modes 4, 5, 3) and phone from the settings. */
@RunWith(RobolectricTestRunner.class)
public class ChangeAccountTest {

    /**
     * Opens this test's activities and is handed to closeSession in tearDown.
     */
    private final OpenedScreens screens = new OpenedScreens();

    private String user;
    /**
     * The screen that starts the change activities and receives their results.
     */
    private ProfileActivity profile;
    /**
     * Found by its Profile tag; its preferences are the rows clickSetting taps and whose summaries
     * the tests check.
     */
    private SettingsFragment settings;

    @After
    public void tearDown() {
        AppTestSupport.closeSession(screens);
    }

    @Test
    public void changeEmail() throws Exception {
        ShadowActivity.IntentForResult open = openFromSettings("email", 4);
        // The current password secret1 from login must be given along with the new address, which
        // is typed twice.
        Activity change = type(open, R.id.password, "secret1", R.id.email1, "new." + user + "@mail.example",
                R.id.email2, "new." + user + "@mail.example");
        submitAndReturn(open, change);
        // The summary shows the new address only because waitForResult has handed the result back
        // to the profile.
        assertEquals("new." + user + "@mail.example", settings.findPreference("email").getSummary());
        assertEquals("new." + user + "@mail.example", AppTestSupport.serverVCard(user).getEmail());
    }

    @Test
    public void changePassword() throws Exception {
        ShadowActivity.IntentForResult open = openFromSettings("password", 5);
        Activity change = type(open, R.id.password, "secret1", R.id.password1, "secret22", R.id.password2, "secret22");
        submitAndReturn(open, change);
        // The new password is stored in the local secure preferences as well as on the server.
        assertEquals("secret22", AnsaApplication.getSecurePreferences().getString("password", null));
        // A separate connection to the local XMPP server shows that the server itself accepts the
        // new password.
        XMPPConnection other = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222));
        other.connect();
        try {
            // Logs in with the resource check, alongside the app's own connection.
            other.login(user, "secret22", "check");
            assertTrue(other.isAuthenticated());
        } finally {
            // Disconnects even when the login or the assertion fails.
            other.disconnect();
        }
    }

    @Test
    public void changeName() throws Exception {
        ShadowActivity.IntentForResult open = openFromSettings("name", 3);
        // The name row opens its screen with request code 555.
        assertEquals(555, open.requestCode);
        Activity change = screens.open(ChangeActivity.class, open.intent);
        EditText first = (EditText) change.findViewById(R.id.first_name);
        // Before editing, the first-name field holds the account name set at registration.
        assertEquals(user, first.getText().toString());
        // Surrounding spaces are trimmed before saving, so "  Ann-Marie " is stored as Ann-Marie,
        // and the hyphen is accepted.
        type(change, R.id.first_name, "  Ann-Marie ", R.id.last_name, "Lee");
        submitAndReturn(open, change);
        VCard card = AppTestSupport.serverVCard(user);
        assertEquals("Ann-Marie", card.getFirstName());
        assertEquals("Lee", card.getLastName());
        // The local current user is updated too, not just the server copy.
        assertEquals("Ann-Marie", AnsaApplication.getCurrentUser().getFirstName());
    }

    @Test
    public void changePhone() throws Exception {
        login();
        // The phone row opens ChangePhoneActivity with request code 888 instead of ChangeActivity.
        ShadowActivity.IntentForResult open = clickSetting("phone");
        assertEquals(ChangePhoneActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(888, open.requestCode);
        final ChangePhoneActivity change = screens.open(ChangePhoneActivity.class, open.intent);
        // Same 10-digit layout as in the phone tests: 650, a digit from 2 to 9, then six
        // zero-padded digits.
        String digits = "650" + (2 + new Random().nextInt(8)) + String.format("%06d", new Random().nextInt(1000000));
        ((EditText) change.findViewById(R.id.edit_phone)).setText(digits);
        AppTestSupport.idleFor(50);
        Shadows.shadowOf(change).clickMenuItem(R.id.next);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil("SMS prompt", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return change.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof PromptSmsFragment;
            }
        });
        ((EditText) change.findViewById(R.id.sms_edit_text)).setText(AppTestSupport.smsCode("+1" + digits));
        // The SMS code, set as plain text, is all the prompt gets; the screen must then finish
        // with RESULT_OK.
        waitForResult(open, change);
        // The summary shows the +1 number after the result is handed back to the profile.
        assertEquals("+1" + digits, settings.findPreference("phone").getSummary());
        assertEquals("+1" + digits, AppTestSupport.serverVCard(user).getField("TEL"));
    }

    @Test
    public void emailRulesAndServerRefusal() throws Exception {
        // A second account is registered only so that its address exists on the server; its
        // connection is closed at once.
        Peer other = Peer.registered(AppTestSupport.uniqueName("taken"));
        other.close();
        ShadowActivity.IntentForResult open = openFromSettings("email", 4);
        Activity change = screens.open(ChangeActivity.class, open.intent);

        type(change, R.id.password, "wrong12", R.id.email1, "not-an-email", R.id.email2, "other@mail.example");
        // All three faults are reported at once, each under its own field.
        Shadows.shadowOf(change).clickMenuItem(R.id.menu_next);
        assertError(change, R.id.passwordError, R.string.password_wrong);
        assertError(change, R.id.emailError1, R.string.email_invalid);
        assertError(change, R.id.emailError2, R.string.emails_not_equals);

        String mine = user + "@mail.example";
        type(change, R.id.password, "secret1", R.id.email1, mine, R.id.email2, mine);
        Shadows.shadowOf(change).clickMenuItem(R.id.menu_next);
        // Reusing the current address is refused with email_same, and the password error from the
        // first round is hidden again.
        assertError(change, R.id.emailError1, R.string.email_same);
        assertEquals(android.view.View.GONE, change.findViewById(R.id.passwordError).getVisibility());

        // an address another account holds: the server refuses, the screen stays, nothing changes
        String taken = other.user + "@mail.example";
        // The password field keeps secret1 from the previous round; only the addresses change.
        type(change, R.id.email1, taken, R.id.email2, taken);
        Shadows.shadowOf(change).clickMenuItem(R.id.menu_next);
        // Matched as part of any toast so far, not only the newest one.
        waitForToast("Email already in use by another account");
        assertFalse(change.isFinishing());
        // Both the local user and the server vCard keep the original address.
        assertEquals(mine, AnsaApplication.getCurrentUser().getEmail());
        assertEquals(mine, AppTestSupport.serverVCard(user).getEmail());
    }

    @Test
    public void passwordRules() {
        ShadowActivity.IntentForResult open = openFromSettings("password", 5);
        // Three and four characters both fall outside 6 to 32, so each new-password field shows
        // the length error rather than a mismatch.
        Activity change = type(open, R.id.password, "secret9", R.id.password1, "abc", R.id.password2, "abcd");
        Shadows.shadowOf(change).clickMenuItem(R.id.menu_next);
        assertError(change, R.id.passwordError, R.string.old_password_wrong);
        assertError(change, R.id.password1_error, change.getString(R.string.password_invalid_length, 6, 32));
        assertError(change, R.id.password2_error, change.getString(R.string.password_invalid_length, 6, 32));

        // A new password equal to the old one is refused with password_same.
        type(change, R.id.password, "secret1", R.id.password1, "secret1", R.id.password2, "secret1");
        Shadows.shadowOf(change).clickMenuItem(R.id.menu_next);
        assertError(change, R.id.password1_error, R.string.password_same);

        // The old-password field keeps secret1; two different valid passwords give
        // passwords_not_equals under the second field.
        type(change, R.id.password1, "secret33", R.id.password2, "secret34");
        Shadows.shadowOf(change).clickMenuItem(R.id.menu_next);
        assertError(change, R.id.password2_error, R.string.passwords_not_equals);
        // The short wait shows that no save happened: the screen stays open and the stored
        // password is still secret1.
        AppTestSupport.idleFor(300);
        assertFalse(change.isFinishing());
        assertEquals("secret1", AnsaApplication.getSecurePreferences().getString("password", null));
    }

    @Test
    public void nameRules() throws Exception {
        ShadowActivity.IntentForResult open = openFromSettings("name", 3);
        Activity change = screens.open(ChangeActivity.class, open.intent);

        // a last name does not stand in for a missing first name
        type(change, R.id.first_name, " ", R.id.last_name, "Lee");
        Shadows.shadowOf(change).clickMenuItem(R.id.menu_next);
        assertError(change, R.id.firstNameError, R.string.first_name_invalid);

        // Blank in both fields gives the same first-name error.
        type(change, R.id.first_name, " ", R.id.last_name, "");
        Shadows.shadowOf(change).clickMenuItem(R.id.menu_next);
        assertError(change, R.id.firstNameError, R.string.first_name_invalid);

        // A digit and an underscore are both refused, and each message names its own field.
        type(change, R.id.first_name, "Ann2", R.id.last_name, "Lee_");
        Shadows.shadowOf(change).clickMenuItem(R.id.menu_next);
        assertError(change, R.id.firstNameError, change.getString(R.string.name_contains_not_allowed_characters,
                change.getString(R.string.first_name)));
        assertError(change, R.id.lastNameError, change.getString(R.string.name_contains_not_allowed_characters,
                change.getString(R.string.last_name)));
        AppTestSupport.idleFor(300);
        assertFalse(change.isFinishing());
        // The server copy still holds the name from registration.
        assertEquals(user, AppTestSupport.serverVCard(user).getFirstName());
    }

    private void login() {
        user = AppTestSupport.uniqueName("chg");
        AppTestSupport.registerAndLogin(user, "secret1", user + "@mail.example");
        profile = screens.open(ProfileActivity.class);
        // The settings live in a fragment of the platform fragment manager, found by the tag
        // Profile.
        settings = (SettingsFragment) profile.getFragmentManager().findFragmentByTag("Profile");
    }

    /** Logs in, opens the change screen of this mode from its settings row. */
    private ShadowActivity.IntentForResult openFromSettings(String key, int mode) {
        login();
        ShadowActivity.IntentForResult open = clickSetting(key);
        assertEquals(ChangeActivity.class.getName(), open.intent.getComponent().getClassName());
        // A missing extra reads as -1, which no mode equals.
        assertEquals(mode, open.intent.getIntExtra("mode_key", -1));
        return open;
    }

    private ShadowActivity.IntentForResult clickSetting(String key) {
        Preference preference = settings.findPreference(key);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the preference object, and the click goes through
            // the list so the preference's own click handling runs.
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        // The activity the click started for a result; callers check its component and request
        // code.
        return Shadows.shadowOf(profile).getNextStartedActivityForResult();
    }

    private Activity type(ShadowActivity.IntentForResult open, Object... idsAndTexts) {
        Activity change = screens.open(ChangeActivity.class, open.intent);
        return type(change, idsAndTexts);
    }

    private static Activity type(Activity change, Object... idsAndTexts) {
        // Arguments alternate id and text, as in (id1, text1, id2, text2); an odd count fails at i
        // + 1, and swapped types fail the casts.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) change.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        return change;
    }

    /** Saves with the check item, waits for the server's answer and hands the result to the profile. */
    private void submitAndReturn(ShadowActivity.IntentForResult open, Activity change) {
        Shadows.shadowOf(change).clickMenuItem(R.id.menu_next);
        waitForResult(open, change);
    }

    private void waitForResult(ShadowActivity.IntentForResult open, final Activity change) {
        // Polls for up to 15 s until the change screen finishes.
        AppTestSupport.idleUntil("change saved", 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return change.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(change).getResultCode());
        // Hands the child's result to the profile under the original intent's request, as a real
        // return would, so the profile can refresh its summaries.
        Shadows.shadowOf(profile).receiveResult(open.intent, Activity.RESULT_OK, Shadows.shadowOf(change).getResultIntent());
    }

    private static void assertError(Activity change, int field, int message) {
        assertError(change, field, change.getString(message));
    }

    private static void assertError(Activity change, int field, String message) {
        // Compares the full text of the error view that belongs to the field.
        assertEquals(message, ((TextView) change.findViewById(field)).getText().toString());
    }

    private static void waitForToast(final String part) {
        AppTestSupport.idleUntil("toast " + part, 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans every broadcast since the test began, in any order, and accepts a toast
                // whose text contains part.
                List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
                for (Intent intent : sent) {
                    String text = intent.getStringExtra("toast_text");
                    if ("com.selvovia.messenger.BaseActivity.TOAST".equals(intent.getAction()) && text != null
                            && text.contains(part)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
