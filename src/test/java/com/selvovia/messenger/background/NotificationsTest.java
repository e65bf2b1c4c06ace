/*
 * Checks that messages from a Peer raise a single notification and that tapping it leads to the
 * chat. sendText and waitForNotification are package-level helpers, also used by the other
 * notification and widget tests. The test logs in through LoginActivity, moves MainActivity to the
 * background and sends two messages. It then opens MainActivity with the notification's intent and
 * expects ChatActivity to be started for the peer.
 */
package com.selvovia.messenger.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.utils.misc.Helper;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** New messages raise one notification; tapping it opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Peer peer;

    @After
    public void tearDown() {
        AppTestSupport.closeSession(peer);
    }

    static void sendText(Peer from, String toUser, String text) {
        Message m = new Message(toUser + "@127.0.0.1", Message.Type.chat);
        m.setMessageType("text_message");
        m.setThread(from.user);
        m.setBody(text);
        from.connection.sendPacket(m);
    }

    /**
     * Waits until the notification with id 4660 shows exactly this text, then requires that it is
     * the only notification, so several messages never stack up.
     */
    static Notification waitForNotification(final String text) {
        final NotificationManager nm = (NotificationManager) AnsaApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        AppTestSupport.idleUntil("notification \"" + text + "\"", 15000, () -> {
            Notification n = shadowOf(nm).getNotification(4660);
            return n != null && text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
        assertEquals(1, shadowOf(nm).size());
        return shadowOf(nm).getNotification(4660);
    }

    @Test
    public void newMessagesRaiseOneNotificationThatOpensTheChat() throws Exception {
        String me = AppTestSupport.uniqueName("nt");
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
        peer = Peer.registered(AppTestSupport.uniqueName("np"));
        // The launcher logs the stored account in and opens the conversation list; then the user
        // leaves the app.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        AppTestSupport.idleUntil("conversation list", 15000,
                () -> shadowOf(login.get()).peekNextStartedActivity() != null);
        Robolectric.buildActivity(MainActivity.class, shadowOf(login.get()).getNextStartedActivity())
                .setup().pause().stop();

        sendText(peer, me, "hello");
        sendText(peer, me, "are you there?");

        Context context = AnsaApplication.getInstance();
        // Two messages in one chat give a count of 2, and the title is the peer's user name.
        Notification n = waitForNotification(context.getString(R.string.new_messages_count, 2));
        assertEquals(peer.user, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // getSavedIntent reads the intent inside the pending intent without firing it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // MainActivity, opened with that intent, passes control straight on to ChatActivity for
        // the peer named in jid_key.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer.user, Helper.getShortJid(chat.getStringExtra("jid_key")));
    }
}
