/*
 * Covers friend requests both ways between the app user and live peers. request() makes a peer
 * send a subscribe presence with an invitation text. subscribe() and invitationText() read what a
 * peer received. shownInviteDialog() waits until the invite dialog about a given user is showing.
 * Each test builds its own session. Results are checked in the local request table, in
 * Friends.isFriend, and in the peer's roster or the messages it received.
 */
package com.selvovia.messenger.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Friends;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.FriendRequestsDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.model.FriendRequest;
import com.selvovia.messenger.ui.activities.ContactsActivity;
import com.selvovia.messenger.ui.dialogs.InviteDialog;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Friend requests — send with a text; receive, accept (both Friends) and decline (sender
 * told); a request from a user already invited is accepted without asking.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {
    private ContactsTestSupport session;

    @After
    public void tearDown() throws Exception {
        if (session != null) {
            session.tearDown();
        }
    }

    private static InviteDialog shownInviteDialog(final String user) {
        // Three conditions are required, so a stale or closed dialog about another user is not
        // taken for this one; startsWith allows a jid carrying a domain or resource.
        AppTestSupport.idleUntil("invite dialog of " + user, 10000, () -> ShadowDialog.getLatestDialog() instanceof InviteDialog
                && ShadowDialog.getLatestDialog().isShowing() && ((InviteDialog) ShadowDialog.getLatestDialog()).getJid().startsWith(user));
        return (InviteDialog) ShadowDialog.getLatestDialog();
    }

    private void request(Peer from, String text) {
        // The same packet the app receives when someone asks to be a friend; the extension carries
        // the text shown in the invite dialog.
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(session.myJid());
        subscribe.addExtension(new Presence.InvitationTextExtension(text));
        from.connection.sendPacket(subscribe);
    }

    private static Presence subscribe(Peer peer) {
        // Returns the first subscribe presence in arrival order, or null while none has arrived,
        // so callers can poll it.
        for (Packet p : peer.received) {
            if (p instanceof Presence && ((Presence) p).getType() == Presence.Type.subscribe) {
                return (Presence) p;
            }
        }
        return null;
    }

    private static String invitationText(Presence presence) {
        for (PacketExtension extension : presence.getExtensions()) {
            // Reads the extension by its element name and takes its "value" child from the generic
            // extension form.
            if ("invitationText".equals(extension.getElementName())) {
                return ((DefaultPacketExtension) extension).getValue("value");
            }
        }
        return null;
    }

    @Test
    public void sendRequestFromSearch() throws Exception {
        session = new ContactsTestSupport("frs");
        final Peer other = session.peer("want");
        ContactsActivity activity = session.start(ContactsActivity.class);
        ContactsTestSupport.search(activity, other.user);
        final View add = activity.findViewById(R.id.findImage);
        AppTestSupport.idleUntil("found " + other.user, 10000, () -> add.getVisibility() == View.VISIBLE);
        // A tap on the found user opens the invite dialog for sending a request.
        activity.findViewById(R.id.findLayout).performClick();

        Dialog dialog = shownInviteDialog(other.user);
        ((EditText) dialog.findViewById(R.id.edit_text_message)).setText("let us talk");
        dialog.findViewById(R.id.button_send_invite).performClick();
        // The request is complete only once the peer has received the subscribe presence carrying
        // the typed text.
        AppTestSupport.idleUntil("subscribe at the peer", 10000, () -> subscribe(other) != null);
        assertEquals("let us talk", invitationText(subscribe(other)));
        AppTestSupport.idleUntil("stored outgoing request", 5000, () -> new FriendRequestsDAO().getRequest(other.user) != null);
        FriendRequest stored = new FriendRequestsDAO().getRequest(other.user);
        // The app side stores the request as outgoing, with the same text.
        assertFalse(stored.isIncoming());
        assertEquals("let us talk", stored.getRequestText());

        // the request's row keeps its request when the contact's card is reloaded (a new avatar)
        ContactsActivity contacts = session.start(ContactsActivity.class);
        final ListView list = (ListView) contacts.findViewById(R.id.contacts_list);
        // The one row is the outgoing request to the peer.
        AppTestSupport.idleUntil("request row", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Presence photo = new Presence(Presence.Type.available);
        photo.setTo(session.myJid());
        // A "vcard-temp:x:update" extension with a photo value makes the app reload that contact's
        // card.
        DefaultPacketExtension update = new DefaultPacketExtension("x", "vcard-temp:x:update");
        update.setValue("photo", "0a1b");
        photo.addExtension(update);
        other.connection.sendPacket(photo);
        // Waits until the row's card carries the sent value as CHECKSUM, which shows that the
        // reload replaced the row's data.
        AppTestSupport.idleUntil("card reloaded", 10000, () -> "0a1b".equals(((VCard) list.getAdapter().getItem(0)).getField("CHECKSUM")));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping the reloaded row still opens the dialog with the stored text, so the request was
        // not lost with the old card.
        assertEquals("let us talk", ((EditText) shownInviteDialog(other.user).findViewById(R.id.edit_text_message)).getText().toString());
    }

    @Test
    public void receiveThenAcceptOrDecline() throws Exception {
        session = new ContactsTestSupport("frr");
        final Peer friend = session.peer("acc");
        final Peer declined = session.peer("dec");
        session.start(ContactsActivity.class);

        request(friend, "hello there");
        InviteDialog dialog = shownInviteDialog(friend.user);
        assertEquals("hello there", ((TextView) dialog.findViewById(R.id.invite_text)).getText().toString());
        // Stored as incoming before the user answers.
        assertTrue(new FriendRequestsDAO().getRequest(friend.user).isIncoming());
        dialog.findViewById(R.id.buttonAccept).performClick();
        AppTestSupport.idleUntil("app holds " + friend.user + " as a friend", 10000, () -> Friends.isFriend(friend.user));
        AppTestSupport.idleUntil("peer holds the app user as a friend", 10000, () -> {
            RosterEntry entry = friend.connection.getRoster().getEntry(session.myJid());
            // Accepting must give the peer a mutual subscription and place the app user in its
            // Friends group.
            return entry != null && entry.getType() == RosterPacket.ItemType.both
                    && entry.getGroups().contains(friend.connection.getRoster().getGroup("Friends"));
        });
        // An accepted request is deleted from the local table.
        assertNull(new FriendRequestsDAO().getRequest(friend.user));

        request(declined, "me too");
        shownInviteDialog(declined.user).findViewById(R.id.buttonDecline).performClick();
        // The sender learns of the decline through a message looked up by
        // "decline_friend_request".
        AppTestSupport.idleUntil("decline at the sender", 10000, () -> declined.lastMessage("decline_friend_request") != null);
        AppTestSupport.idleUntil("request dropped", 5000, () -> new FriendRequestsDAO().getRequest(declined.user) == null);
        assertFalse(Friends.isFriend(declined.user));
    }

    @Test
    public void requestWhileAwayIsAskedOnReturn() throws Exception {
        session = new ContactsTestSupport("frw");
        final Peer stranger = session.peer("away");
        // The request arrives before any contacts screen exists, so it can only be kept in the
        // table.
        request(stranger, "hello from afar");
        AppTestSupport.idleUntil("stored request", 10000, () -> new FriendRequestsDAO().getRequest(stranger.user) != null);
        session.start(ContactsActivity.class);
        // Opening the screen later brings up the stored request's dialog with its text.
        InviteDialog dialog = shownInviteDialog(stranger.user);
        assertEquals("hello from afar", ((TextView) dialog.findViewById(R.id.invite_text)).getText().toString());
    }

    @Test
    public void checkedRequestsAreDeclinedTogether() throws Exception {
        session = new ContactsTestSupport("frm");
        final Peer first = session.peer("amul");
        final Peer second = session.peer("bmul");
        ContactsActivity activity = session.start(ContactsActivity.class);
        request(first, "hi");
        request(second, "hi");
        final ListView list = (ListView) activity.findViewById(R.id.contacts_list);
        AppTestSupport.idleUntil("two request rows", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The long-press checks the first row, and the later tap adds the second to the checked
        // rows.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Removing checked request rows, once confirmed, declines each of them.
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_remove_contact);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil("both senders declined", 10000, () -> first.lastMessage("decline_friend_request") != null
                && second.lastMessage("decline_friend_request") != null);
    }

    @Test
    public void requestFromAnInvitedUserIsAcceptedAtOnce() throws Exception {
        session = new ContactsTestSupport("fri");
        final Peer invited = session.peer("inv");
        // the roster holds the user as invited (group invite_send), not yet as a friend
        XmppConnector.getConnection().createUser(invited.jid(), invited.user, Arrays.asList("invite_send"), null);
        AppTestSupport.idleUntil("stored as invited", 10000, () -> new UsersDAO().getUser(invited.user) != null
                && new UsersDAO().getUser(invited.user).getUserGroups().contains("invite_send"));
        session.start(ContactsActivity.class);

        request(invited, "hi again");
        // The incoming subscribe makes the peer a friend with no dialog and no stored request.
        AppTestSupport.idleUntil("accepted without asking", 10000, () -> Friends.isFriend(invited.user));
        assertNull(new FriendRequestsDAO().getRequest(invited.user));
        assertFalse(ShadowDialog.getLatestDialog() instanceof InviteDialog);
    }
}
