/*
 * Covers the chat menu's off-the-record switch and timer, and the destruction of read messages.
 * Each setting change is checked through the control packet the peer receives and through the
 * roster group of the peer's entry. That group's name carries the mode and, when off the record,
 * the timer seconds. The destruct test sends a text and plants an image row that was already
 * uploaded, and the peer marks both as read. It then runs the OTRService starts the app requests
 * and waits for the countdown, the deletion of row and stored message, delete packets for both
 * ids, and a 404 for the image object.
 */
package com.selvovia.messenger.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.MessagesDAO;
import com.selvovia.messenger.services.OTRService;
import com.selvovia.messenger.ui.widgets.TimerTextView;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The off-the-record switch and timer of a chat (roster groups, the peer is told), and a
 * read message that counts down and is deleted here, at the peer and on S3.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfDestructTest {
    /**
     * The bucket segment of every object URL that storedImage writes and s3Status probes.
     */
    private static final String IMAGES = "ansaimagesbucket-your-access-key-id";
    private ChatPeer peer;

    @Before
    public void setUp() throws Exception {
        peer = ChatPeer.friendOfNewAccount("otr");
    }

    @After
    public void tearDown() {
        peer.close();
    }

    @Test
    public void switchTimerAndReadMessagesDestruct() throws Exception {
        ChatScreen chat = ChatScreen.open(peer.peer.jid());
        peer.awaitSecret();
        CompoundButton otr = otrSwitch(chat);
        // Checked means off the record, and it starts that way with the 30 second label.
        AppTestSupport.idleUntil("off the record by default", 5000, otr::isChecked);
        assertEquals("30s", ((TextView) chat.menuItem(R.id.action_timer).getActionView()).getText().toString());

        // Turning the switch off sends on_the_record and moves the peer's roster entry into the
        // on_the_record group.
        flip(otr);
        peer.await("on_the_record");
        awaitGroups("on_the_record");
        // The switch is fetched again because a flip disables it until the contact reloads;
        // otrSwitch waits until it is enabled.
        otr = otrSwitch(chat);
        assertFalse(otr.isChecked());
        flip(otr);
        peer.await("off_the_record");
        // Turning it back on restores the default 30 second group.
        awaitGroups("off_the_record_30");

        // the timer: 5 seconds
        otrSwitch(chat);
        chat.menuItem(R.id.action_timer).getActionView().performClick();
        // The first list item gives 5 seconds, as the peer's expire value and the off_the_record_5
        // group confirm.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals(5, peer.await("off_the_record_time").getExpire());
        awaitGroups("off_the_record_5");

        // a text and an image the peer reads count down, then go on both sides and on S3
        chat.send("gone soon");
        Message text = peer.await("text_message");
        // New messages carry the 5 second expire that was just chosen.
        assertEquals(5, text.getExpire());
        Message image = storedImage();
        peer.peer.connection.sendPacket(Message.getReadMessage(text));
        Message imageRead = Message.getReadMessage(image);
        imageRead.setTo(Helper.getCurrentUserJid());
        peer.peer.connection.sendPacket(imageRead);
        // Each read notice leads the app to request one OTRService start, so two are awaited and
        // run.
        runStartedOtrServices(2);
        TimerTextView countdown = (TimerTextView) chat.list()
                .findViewHolderForAdapterPosition(chat.adapter().getPosition(chat.row(text.getPacketID())))
                .itemView.findViewById(R.id.expire);
        // With a 5 second expire, the label passes through whole seconds; any of 4 down to 1
        // proves that it counts.
        AppTestSupport.idleUntil("countdown", 5000, () -> Arrays.asList("4", "3", "2", "1").contains(countdown.getText().toString()));
        AppTestSupport.idleUntil("row gone", 15000, () -> chat.row(text.getPacketID()) == null);
        assertEquals(null, new MessagesDAO().getMessage(text.getPacketID()));
        List<String> deleted = new ArrayList<>();
        // deleted is rebuilt on every poll from the whole received list, and the wait ends only
        // when delete actions for both ids have arrived.
        AppTestSupport.idleUntil("peer told of both", 10000, () -> {
            deleted.clear();
            peer.peer.received.stream().filter(p -> p instanceof Message && "delete".equals(((Message) p).getAction()))
                    .forEach(p -> deleted.add(p.getPacketID()));
            return deleted.containsAll(Arrays.asList(text.getPacketID(), image.getPacketID()));
        });
        // HEAD turns from 200 to 404 once the app has removed the image object.
        AppTestSupport.idleUntil("image gone from S3", 10000, () -> s3Status(image.getPacketID()) == 404);
    }

    @Test
    public void twoMinuteTimerGroupShows2mLabel() throws Exception {
        // another client of this account chose a 2 minute timer
        XmppConnector.getConnection().createUser(peer.peer.jid(), peer.peer.user,
                Arrays.asList("off_the_record_120", "Friends"), RosterPacket.ItemType.both);
        awaitGroups("off_the_record_120");
        ChatScreen chat = ChatScreen.open(peer.peer.jid());
        AppTestSupport.idleUntil("timer label", 5000,
                () -> "2m".equals(((TextView) chat.menuItem(R.id.action_timer).getActionView()).getText().toString()));
    }

    /**
     * The switch once it takes taps, as a user waits for it: a flip disables it, and the timer with
     * it, until the app has reloaded the contact.
     */
    private static CompoundButton otrSwitch(ChatScreen chat) {
        AppTestSupport.idleUntil("switch enabled", 10000, () -> chat.menuItem(R.id.action_otr).getActionView().isEnabled());
        return (CompoundButton) chat.menuItem(R.id.action_otr).getActionView();
    }

    /** A tap on the switch; its thumb slides, then it changes. */
    private static void flip(CompoundButton otr) {
        boolean was = otr.isChecked();
        otr.performClick();
        AppTestSupport.idleUntil("switch moved", 5000, () -> {
            // Idles the main looper in 20 ms steps so the thumb's slide advances until the checked
            // state flips.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return otr.isChecked() != was;
        });
    }

    /** An own image message, sent and uploaded before: stored row and S3 object. */
    private Message storedImage() throws Exception {
        // From is this account's short jid, so the app treats the message as its own; it is stored
        // as DELIVERED with a 5 second expire, without going through sending.
        Message m = Message.getMediaMessage(peer.peer.user, peer.peer.user, "image_message");
        m.setFrom(Helper.getShortJid(Helper.getCurrentUserJid()));
        m.setExpire(5);
        m.setStatus(Message.Status.DELIVERED);
        new MessagesDAO().insertOrUpdateMessage(m, false, null);
        // The object is uploaded under the message's packet id and checked with HEAD, so the later
        // 404 can only come from a delete.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8081/" + IMAGES + "/" + m.getPacketID()).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(new byte[]{1, 2, 3});
        assertEquals(200, c.getResponseCode());
        assertEquals(200, s3Status(m.getPacketID()));
        return m;
    }

    private static int s3Status(String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8081/" + IMAGES + "/" + key).openConnection();
        c.setRequestMethod("HEAD");
        // HEAD returns only the status, for example 200 while the object exists and 404 after it
        // is gone.
        return c.getResponseCode();
    }

    /** Android starts the OTRService the app asked for (other services are not the point here). */
    private static void runStartedOtrServices(int count) {
        List<Intent> started = new ArrayList<>();
        AppTestSupport.idleUntil("OTRService started", 10000, () -> {
            // getNextStartedService takes intents from the queue one by one; intents for other
            // services are dropped, not put back.
            Intent intent = shadowOf(AnsaApplication.getInstance()).getNextStartedService();
            if (intent != null && OTRService.class.getName().equals(intent.getComponent().getClassName())) {
                started.add(intent);
            }
            return started.size() == count;
        });
        for (int i = 0; i < count; i++) {
            // Each command gets its own start id, 1 up to count, in the order the intents arrived.
            Robolectric.buildService(OTRService.class, started.get(i)).create().startCommand(0, i + 1);
        }
    }

    private void awaitGroups(String group) {
        AppTestSupport.idleUntil("roster group " + group, 10000, () -> {
            RosterEntry entry = XmppConnector.getConnection().getRoster().getEntry(peer.peer.jid());
            // The entry can be missing while the roster is still loading, so the wait keeps
            // polling.
            if (entry == null) {
                return false;
            }
            for (RosterGroup g : entry.getGroups()) {
                // Names must match exactly, so off_the_record_5 does not match off_the_record_50.
                if (g.getName().equals(group)) {
                    return true;
                }
            }
            return false;
        });
    }
}
