/*
 * Runs the contacts screen through blocking one friend, unblocking it and removing another, all
 * against a live XMPP session. After each step it checks the app's roster groups through groups(),
 * the peer's own roster through peerSeesBlocked(), and the rows of the list adapter. The steps run
 * in a fixed order. Blocking first leaves one blocked row for the spinner's second list.
 * Unblocking then restores two rows, so that the removal acts on the second of them. The local
 * users table and Friends.isFriend confirm the end state.
 */
package com.selvovia.messenger.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Friends;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.ui.activities.ContactsActivity;
import com.selvovia.messenger.ui.fragments.BlockedContactsFragment;
import com.selvovia.messenger.xmpp.XmppConnectionUtils;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/** Block, unblock and remove a contact; the blocked list of the contacts screen's spinner. */
@RunWith(RobolectricTestRunner.class)
public class BlockContactsTest {
    private ContactsTestSupport session;

    @After
    public void tearDown() throws Exception {
        // Null when the test failed before or while the session was built, for example when
        // registration threw, so there is nothing to end.
        if (session != null) {
            session.tearDown();
        }
    }

    private Peer friend(String prefix) throws Exception {
        // Registered through the session so that tearDown closes the peer along with the others.
        Peer peer = session.peer(prefix);
        Friends.make(peer);
        return peer;
    }

    /** The app's roster groups for this user. */
    private static Collection<String> groups(Peer peer) {
        // This is the app user's own roster entry for the peer, converted by the app's group
        // mapping, so it shows the app's side of a block, not the peer's.
        return XmppConnectionUtils.convertGroups(XmppConnector.getConnection().getRoster().getEntry(peer.jid()));
    }

    private static boolean peerSeesBlocked(Peer peer, String me) {
        RosterEntry entry = peer.connection.getRoster().getEntry(me + "@127.0.0.1");
        return entry != null && entry.getGroups().contains(peer.connection.getRoster().getGroup("has_blocked_me"));
    }

    private static void longPress(final ListView list, int position) {
        // Calls the listener directly with the position doubling as the row id; the row view comes
        // from getChildAt, so the position must be among the rows already laid out.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    /** The list picker, once check mode has ended and shows it again, as a user finds it. */
    private static Spinner spinner(ContactsActivity activity) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_nav);
        // Polls for up to ten seconds because the spinner stays hidden while rows are checked.
        AppTestSupport.idleUntil("spinner shown", 10000, () -> spinner.getVisibility() == View.VISIBLE);
        return spinner;
    }

    @Test
    public void blockUnblockAndRemove() throws Exception {
        session = new ContactsTestSupport("bl");
        final String me = session.me;
        // The test expects the blocked peer at row 0 and the removed one at row 1 once both are
        // listed.
        final Peer blocked = friend("ablk");
        final Peer removed = friend("brem");
        ContactsActivity activity = session.start(ContactsActivity.class);
        // A one-element array, because the lambdas below need an effectively final local while the
        // ListView itself is replaced after the fragment switch.
        final ListView[] list = {(ListView) activity.findViewById(R.id.contacts_list)};
        AppTestSupport.idleUntil("two friends", 10000, () -> list[0].getAdapter() != null && list[0].getAdapter().getCount() == 2);

        longPress(list[0], 0);
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_block_contact);
        // Both sides must agree before the test goes on: the app roster carries "2_blocked" and
        // the peer's roster puts the app user in "has_blocked_me".
        AppTestSupport.idleUntil("blocked on the server", 10000, () -> groups(blocked).contains("2_blocked") && peerSeesBlocked(blocked, me));
        // Blocking adds the group and keeps the contact in Friends.
        assertTrue(groups(blocked).containsAll(Arrays.asList("Friends", "2_blocked")));
        AppTestSupport.idleUntil("blocked contact leaves the list", 10000, () -> list[0].getAdapter().getCount() == 1);
        // Only the other friend is left, so its jid must be the one shown at row 0.
        assertEquals(removed.jid(), ((VCard) list[0].getAdapter().getItem(0)).getJabberId());

        // Spinner entry 1 is the blocked list, as the wait for BlockedContactsFragment confirms.
        spinner(activity).setSelection(1);
        AppTestSupport.idleUntil("blocked list shown", 10000, () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_fragment) instanceof BlockedContactsFragment);
        // The new fragment brings its own contacts_list, so the old reference would point at a
        // detached view.
        list[0] = (ListView) activity.findViewById(R.id.contacts_list);
        AppTestSupport.idleUntil("one blocked contact", 10000, () -> list[0].getAdapter().getCount() == 1);
        assertEquals(blocked.jid(), ((VCard) list[0].getAdapter().getItem(0)).getJabberId());
        longPress(list[0], 0);
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_unblock);
        // Unblocking has to clear both the app's group and the peer's "has_blocked_me" marking.
        AppTestSupport.idleUntil("unblocked on the server", 10000, () -> !groups(blocked).contains("2_blocked") && !peerSeesBlocked(blocked, me));
        assertTrue(groups(blocked).contains("Friends"));
        AppTestSupport.idleUntil("blocked list empty", 10000, () -> list[0].getAdapter().getCount() == 0);
        // The locally stored user loses the group too, not only the server roster.
        assertFalse(new UsersDAO().getUser(blocked.user).getUserGroups().contains("2_blocked"));

        spinner(activity).setSelection(0);
        // The list is looked up again on each poll, since the contacts fragment may still be
        // swapping in; a count of 2 means the unblocked friend is back.
        AppTestSupport.idleUntil("contacts shown again", 10000, () -> {
            list[0] = (ListView) activity.findViewById(R.id.contacts_list);
            return list[0].getAdapter() != null && list[0].getAdapter().getCount() == 2;
        });
        // Row 1 is the peer created to be removed.
        longPress(list[0], 1);
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_remove_contact);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal is judged by the Friends group leaving the app's roster entry for that peer.
        AppTestSupport.idleUntil("removed from Friends on the server", 10000, () -> !groups(removed).contains("Friends"));
        AppTestSupport.idleUntil("removed contact leaves the list", 10000, () -> list[0].getAdapter().getCount() == 1);
        assertFalse(Friends.isFriend(removed.user));
        // The removal must leave the other friend untouched.
        assertTrue(Friends.isFriend(blocked.user));
    }
}
