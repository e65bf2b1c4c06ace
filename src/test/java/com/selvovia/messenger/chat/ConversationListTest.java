/*
 * Tests MainActivity's conversation list with a live account. The first test makes a peer a friend
 * and follows a received message into the list: tap, long-press selection, the selection menu,
 * clearing, both new-chat paths and the offline subtitle. The second test drives
 * ConversationsAdapter directly and swaps in paused executors, which decide the order in which two
 * row lookups finish. tearDown closes the peer if one was made, then the session.
 */
package com.selvovia.messenger.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Friends;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.adapters.ConversationsAdapter;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.database.DAO.UsersDAO;
import com.selvovia.messenger.model.Conversation;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.activities.ContactsActivity;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

/** The conversation list of MainActivity / ConversationsFragment. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    /**
     * Set only by the first test, so tearDown checks for null.
     */
    private Peer peer;

    @After
    public void tearDown() {
        if (peer != null) {
            peer.close();
        }
        AppTestSupport.closeSession();
    }

    /** Long-presses the first row, then waits as a user does while the new-chat button slides out. */
    private static void select(ListView list, View newChat) {
        // Calls the long-click listener directly on the first row instead of simulating a touch.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AppTestSupport.idleUntil("new-chat button slid out", 5000, () -> newChat.getVisibility() == View.GONE);
    }

    @Test
    public void listOpensLongPressesPicksAContactAndShowsConnecting() throws Exception {
        String me = AppTestSupport.uniqueName("list");
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
        peer = Peer.registered(AppTestSupport.uniqueName("pal"));
        Friends.make(peer);
        Message hello = new Message(Helper.getCurrentUserJid(), Message.Type.chat);
        hello.setMessageType("text_message");
        hello.setBody("hello there");
        peer.connection.sendPacket(hello);
        // The incoming message must be stored before MainActivity is built, so the list has a row
        // on its first load.
        AppTestSupport.idleUntil("message stored", 15000, () -> new MessagesDAO().getMessage(hello.getPacketID()) != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        AppTestSupport.idleUntil("conversation listed", 10000, () -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        TextView name = (TextView) row.findViewById(R.id.messageFrom);
        assertEquals(peer.user, name.getText().toString());
        assertEquals(AnsaApplication.getTypeface(main.getString(R.string.font_stratum1_bold)), name.getTypeface());
        // The row's date is compared with the stored message's timestamp, formatted by the same
        // helper.
        assertEquals(Helper.getTime(main, new MessagesDAO().getMessage(hello.getPacketID()).getTimestamp()),
                ((TextView) row.findViewById(R.id.dateConversation)).getText().toString());

        // tap opens the chat
        list.performItemClick(row, 0, 0);
        // getNextStartedActivity consumes the recorded intent, so each later check sees only
        // activities started after it.
        assertEquals(peer.user, shadowOf(main).getNextStartedActivity().getStringExtra("jid_key"));

        // long press selects; up leaves; from the selection menu: open, clear
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.new_toolbar);
        View newChat = main.findViewById(R.id.floating_button);
        select(list, newChat);
        // In selection mode the title shows the count of selected rows.
        assertEquals("1", String.valueOf(toolbar.getTitle()));
        assertTrue(toolbar.getMenu().findItem(R.id.menu_open_chat).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_view_profile).isVisible());
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(main.getString(R.string.app_name), String.valueOf(toolbar.getTitle()));
        assertFalse(toolbar.getMenu().findItem(R.id.menu_open_chat).isVisible());
        select(list, newChat);
        shadowOf(main).clickMenuItem(R.id.menu_open_chat);
        assertEquals(peer.user, shadowOf(main).getNextStartedActivity().getStringExtra("jid_key"));
        select(list, newChat);
        shadowOf(main).clickMenuItem(R.id.menu_clear_conversation);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the clear must empty the list, send clear_conversation to the peer and remove
        // the stored message, checked in that order below.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil("conversation removed", 5000, () -> list.getAdapter().getCount() == 0);
        AppTestSupport.idleUntil("peer told", 15000, () -> peer.lastMessage("clear_conversation") != null);
        assertEquals(null, new MessagesDAO().getMessage(hello.getPacketID()));

        // menu: new chat opens the contacts
        shadowOf(main).clickMenuItem(R.id.menu_new_chat);
        assertEquals(ContactsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the floating button picks a contact (ManagerActivity mode 11), then the chat opens
        AppTestSupport.idleUntil("new-chat button back", 5000, () -> newChat.getVisibility() == View.VISIBLE);
        newChat.performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(ManagerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(11, pick.getIntExtra("mode_key", -1));
        // Returns the peer as the picked contact, after which MainActivity starts ChatActivity for
        // that JID.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("jid_key", peer.user));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer.user, chat.getStringExtra("jid_key"));

        // offline: the list says it is connecting
        XmppConnector.getConnection().disconnect();
        AppTestSupport.idleUntil("connecting subtitle", 10000,
                () -> main.getString(R.string.r_connecting_).equals(String.valueOf(toolbar.getSubtitle())));
    }

    /** Offline, a row reused before its user lookup returns keeps showing the conversation it now holds. */
    @Test
    public void offlineRowReusedBeforeItsLookupReturns() {
        String me = AppTestSupport.uniqueName("list");
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
        // A local user in the has_blocked_me group gives the first row's lookup a different result
        // from the second row's.
        VCard blocker = new VCard();
        blocker.setJabberId("blocker");
        blocker.setUserGroups(new ArrayList<>(Arrays.asList("has_blocked_me")));
        new UsersDAO().createUserIfNotExist(blocker);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The adapter is driven without being attached to a list, so getView is called by hand
        // with a throwaway parent.
        ConversationsAdapter adapter = new ConversationsAdapter(activity, null, null);
        adapter.add(new Conversation("blocker"));
        adapter.add(new Conversation("friend"));

        // the blocked user's lookup returns after the lookup for the row's new conversation
        ExecutorService db = ThreadSafeHelper.DATABASE_EXECUTOR;
        PausedExecutorService first = new PausedExecutorService();
        PausedExecutorService second = new PausedExecutorService();
        ListView parent = new ListView(activity);
        ThreadSafeHelper.DATABASE_EXECUTOR = first;
        // Creates the row for "blocker" and queues its lookup in first.
        View row = adapter.getView(0, null, parent);
        ThreadSafeHelper.DATABASE_EXECUTOR = second;
        // Reuses that same row for "friend", queuing its lookup in second.
        adapter.getView(1, row, parent);
        ThreadSafeHelper.DATABASE_EXECUTOR = db;
        // The new lookup runs and its main-thread result is delivered, then the stale "blocker"
        // lookup runs and is delivered last; the row must still read "friend".
        second.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        first.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("friend", ((TextView) row.findViewById(R.id.messageFrom)).getText().toString());
    }
}
