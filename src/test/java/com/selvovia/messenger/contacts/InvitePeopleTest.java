/*
 * Tests the two ways of inviting people. The first invites phone-book contacts, by SMS from
 * AddFriendsActivity in mode 1 and by e-mail from ManagerActivity in mode 10, and is judged by the
 * intent the app starts. The second invites by e-mail through the server from the contacts screen
 * menu. There the answer dialog depends on the address: an unknown one, an existing user's, a
 * friend's, or one sent after the account was deleted so the server fails. inviteByEmail() and
 * message() drive that dialog round, and each message() call closes the answer so the next menu
 * click works.
 */
package com.selvovia.messenger.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Friends;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.AddFriendsActivity;
import com.selvovia.messenger.ui.activities.ContactsActivity;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.ui.dialogs.InviteDialog;
import com.selvovia.messenger.utils.misc.Helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Invite people — SMS or e-mail to the phone's contacts, and e-mail through /invite/. */
@RunWith(RobolectricTestRunner.class)
public class InvitePeopleTest {
    private ContactsTestSupport session;

    @After
    public void tearDown() throws Exception {
        if (session != null) {
            session.tearDown();
        }
    }

    /** Checks the first row of the invite list and taps Invite; returns what the app started. */
    private static Intent inviteFirstRow(Activity activity, String shownValue) {
        final ListView list = (ListView) activity.findViewById(R.id.contacts_list);
        // Waits for at least one phone-book row rather than an exact count.
        AppTestSupport.idleUntil("phone-book contacts listed", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Forces a layout so that getChildAt(0) returns a real row view.
        list.layout(0, 0, 480, 800);
        assertEquals("Ann Smith", ((TextView) list.getChildAt(0).findViewById(R.id.country)).getText().toString());
        // The second text shows the contact's phone number or e-mail address, depending on the
        // mode.
        assertEquals(shownValue, ((TextView) list.getChildAt(0).findViewById(R.id.groupName)).getText().toString());
        list.getChildAt(0).performClick();
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_invite);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        // An e-mail invite may be wrapped in a chooser; the wrapped intent is returned so callers
        // read its extras directly.
        return Intent.ACTION_CHOOSER.equals(started.getAction()) ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    @Test
    public void inviteFromPhoneContacts() {
        session = new ContactsTestSupport("invp");
        // Ann has both a phone and an e-mail and is expected first; Bob has only a phone.
        PhoneBook.install().add(1, "Ann Smith", "+14155550111", "ann@mail.example").add(2, "Bob Jones", "+14155550122");
        Intent sms = inviteFirstRow(session.start(AddFriendsActivity.class,
                new Intent(AnsaApplication.getInstance(), AddFriendsActivity.class).putExtra("mode_key", 1)), "+14155550111");
        assertEquals("+14155550111", sms.getStringExtra("address"));
        // The SMS text names the app user who invites.
        assertTrue(sms.getStringExtra("sms_body").contains(session.me));

        Intent mail = inviteFirstRow(session.start(ManagerActivity.class,
                new Intent(AnsaApplication.getInstance(), ManagerActivity.class).putExtra("mode_key", 10)), "ann@mail.example");
        assertArrayEquals(new String[] {"ann@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** Types the address into the contacts screen's e-mail invite dialog and sends; returns the answer dialog. */
    private static Dialog inviteByEmail(ContactsActivity activity, String email) {
        Shadows.shadowOf(activity).clickMenuItem(R.id.item_invite_by_mail);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input_email_adress)).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a dialog other than the input dialog, because that one stays the latest until
        // the server answers.
        AppTestSupport.idleUntil("answer to the invitation of " + email, 10000,
                () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The answer's text; then the user closes the answer with its button, as the menu lies under it. */
    private static String message(Dialog dialog) {
        // The answer is an AlertDialog, so its text sits in the platform's message view.
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text;
    }

    @Test
    public void inviteByEmailThroughServer() throws Exception {
        session = new ContactsTestSupport("inve");
        Peer known = session.peer("known");
        Peer friend = session.peer("pal");
        Friends.make(friend);
        ContactsActivity activity = session.start(ContactsActivity.class);

        // An address that belongs to no account gets the letter-sent answer.
        assertEquals(activity.getString(R.string.letter_sent_to_email), message(inviteByEmail(activity, "newcomer@mail.example")));
        Dialog existing = inviteByEmail(activity, known.user + "@mail.example");
        // An address the test expects the server to tie to an existing account opens the invite
        // dialog for that user instead of sending mail.
        assertTrue(existing instanceof InviteDialog);
        assertEquals(known.user, Helper.getShortJid(((InviteDialog) existing).getJid()));
        existing.dismiss();
        // A friend's address is answered with the already-in-the-list message naming that friend.
        assertEquals(activity.getString(R.string.mess_user_in_the_list_already, friend.user),
                message(inviteByEmail(activity, friend.user + "@mail.example")));

        // the account is removed elsewhere (another device): the server cannot send in its name
        Peer sameAccount = new Peer(session.me, "secret12");
        // Logs into the same account under the resource "other" and deletes it, so the app's next
        // server request fails.
        sameAccount.connection.login(session.me, "secret12", "other");
        sameAccount.connection.getAccountManager().deleteAccount();
        sameAccount.close();
        assertEquals(activity.getString(R.string.internal_problems_with_server), message(inviteByEmail(activity, "late@mail.example")));
    }
}
