package com.selvovia.messenger.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.RingtoneManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Friends;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.FriendRequestsDAO;
import com.selvovia.messenger.model.FriendRequest;
import com.selvovia.messenger.ui.activities.ContactsActivity;
import com.selvovia.messenger.ui.dialogs.InviteDialog;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Job 20: friend requests — send with a text; receive, accept (both Friends) and decline (sender told). */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {
    private final List<Peer> peers = new ArrayList<Peer>();
    private String me;

    @After
    public void tearDown() {
        for (Peer peer : peers) {
            peer.close();
        }
        AppTestSupport.closeSession();
    }

    private Peer peer(String prefix) throws Exception {
        Peer peer = Peer.registered(AppTestSupport.uniqueName(prefix));
        peers.add(peer);
        return peer;
    }

    private ContactsActivity loggedInContacts() {
        // the host's part: the notification tone is a sound the media player can open
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AnsaApplication.getInstance(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(300, 0));
        me = AppTestSupport.uniqueName("fr");
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
        return Robolectric.buildActivity(ContactsActivity.class).setup().get();
    }

    private static InviteDialog shownInviteDialog(final String user) {
        AppTestSupport.idleUntil("invite dialog of " + user, 10000, () -> ShadowDialog.getLatestDialog() instanceof InviteDialog
                && ShadowDialog.getLatestDialog().isShowing() && ((InviteDialog) ShadowDialog.getLatestDialog()).getJid().startsWith(user));
        return (InviteDialog) ShadowDialog.getLatestDialog();
    }

    private void request(Peer from, String text) {
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(me + "@127.0.0.1");
        subscribe.addExtension(new Presence.InvitationTextExtension(text));
        from.connection.sendPacket(subscribe);
    }

    @Test
    public void sendRequestFromSearch() throws Exception {
        final Peer other = peer("want");
        ContactsActivity activity = loggedInContacts();
        MenuItem search = activity.getToolbar().getMenu().findItem(R.id.menu_search);
        MenuItemCompat.expandActionView(search);
        ((SearchView) MenuItemCompat.getActionView(search)).setQuery(other.user, false);
        final View add = activity.findViewById(R.id.findImage);
        AppTestSupport.idleUntil("found " + other.user, 10000, () -> add.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.findLayout).performClick();

        Dialog dialog = shownInviteDialog(other.user);
        ((EditText) dialog.findViewById(R.id.edit_text_message)).setText("let us talk");
        dialog.findViewById(R.id.button_send_invite).performClick();
        AppTestSupport.idleUntil("subscribe at the peer", 10000, () -> subscribe(other) != null);
        assertEquals("let us talk", invitationText(subscribe(other)));
        AppTestSupport.idleUntil("stored outgoing request", 5000, () -> new FriendRequestsDAO().getRequest(other.user) != null);
        FriendRequest stored = new FriendRequestsDAO().getRequest(other.user);
        assertFalse(stored.isIncoming());
        assertEquals("let us talk", stored.getRequestText());
    }

    private static String invitationText(Presence presence) {
        for (PacketExtension extension : presence.getExtensions()) {
            if ("invitationText".equals(extension.getElementName())) {
                return ((DefaultPacketExtension) extension).getValue("value");
            }
        }
        return null;
    }

    private static Presence subscribe(Peer peer) {
        for (Packet p : peer.received) {
            if (p instanceof Presence && ((Presence) p).getType() == Presence.Type.subscribe) {
                return (Presence) p;
            }
        }
        return null;
    }

    @Test
    public void receiveThenAcceptOrDecline() throws Exception {
        final Peer friend = peer("acc");
        final Peer declined = peer("dec");
        loggedInContacts();

        request(friend, "hello there");
        InviteDialog dialog = shownInviteDialog(friend.user);
        assertEquals("hello there", ((android.widget.TextView) dialog.findViewById(R.id.invite_text)).getText().toString());
        FriendRequest stored = new FriendRequestsDAO().getRequest(friend.user);
        assertTrue(stored.isIncoming());
        dialog.findViewById(R.id.buttonAccept).performClick();
        AppTestSupport.idleUntil("app holds " + friend.user + " as a friend", 10000, () -> Friends.isFriend(friend.user));
        final String myJid = me + "@127.0.0.1";
        AppTestSupport.idleUntil("peer holds the app user as a friend", 10000, () -> {
            RosterEntry entry = friend.connection.getRoster().getEntry(myJid);
            return entry != null && entry.getType() == RosterPacket.ItemType.both
                    && entry.getGroups().contains(friend.connection.getRoster().getGroup("Friends"));
        });
        assertEquals(null, new FriendRequestsDAO().getRequest(friend.user));

        request(declined, "me too");
        shownInviteDialog(declined.user).findViewById(R.id.buttonDecline).performClick();
        AppTestSupport.idleUntil("decline at the sender", 10000, () -> declined.lastMessage("decline_friend_request") != null);
        AppTestSupport.idleUntil("request dropped", 5000, () -> new FriendRequestsDAO().getRequest(declined.user) == null);
        assertNotNull(friend.connection.getRoster().getEntry(myJid));
        assertFalse(Friends.isFriend(declined.user));
    }
}
