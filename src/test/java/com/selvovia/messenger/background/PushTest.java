/*
 * Drives the push path end to end under Robolectric. The app registers a device token with the
 * server over XMPP. A GCM RECEIVE broadcast is then sent, its receiver starts GCMIntentService,
 * and the test builds and runs that service itself, because Robolectric only records started
 * services. runStartedGcmService is the shared step after registration and after each push, and
 * notifications are read back from the shadow NotificationManager. tearDown puts "push_key" back
 * to true before closing the session.
 */
package com.selvovia.messenger.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.R;
import com.selvovia.messenger.services.GCMIntentService;
import com.selvovia.messenger.xmpp.XmppConnection;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** GCMIntentService registers the device with the server and turns a push into a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The broadcast action the app's GCM receiver handles; push sends it with the app's package
     * name as its category.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @After
    public void tearDown() {
        // The second test turns push_key off; resetting it here keeps later tests, which share the
        // same preferences, from running with pushes silenced.
        AnsaApplication.getSecurePreferences().edit().putBoolean("push_key", true).commit();
        AppTestSupport.closeSession();
    }

    /** The host's part: the service GCMIntentReceiver started runs and handles its intent. */
    private static void runStartedGcmService() {
        // A one-element array lets the polling lambda hand the matched intent out, since a lambda
        // can only capture effectively final locals.
        final Intent[] started = new Intent[1];
        AppTestSupport.idleUntil("GCMIntentService started", 15000, () -> {
            Intent next;
            // Drains the queue of recorded started-service intents and skips unrelated ones until
            // a GCMIntentService intent turns up; idleUntil retries this for up to 15 s.
            while (started[0] == null && (next = shadowOf(AnsaApplication.getInstance()).getNextStartedService()) != null) {
                if (GCMIntentService.class.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        // Nothing runs a started service under Robolectric, so the recorded intent is given to a
        // freshly built service through create and startCommand with flags 0 and start id 1.
        Robolectric.buildService(GCMIntentService.class, started[0]).create().startCommand(0, 1);
    }

    private static void push(String toJid) {
        Context context = AnsaApplication.getInstance();
        // The extras carry the addressee JID and the text, as a GCM payload would.
        context.sendBroadcast(new Intent(RECEIVE).addCategory(context.getPackageName())
                .putExtra("toJid", toJid).putExtra("message", "New message"));
        runStartedGcmService();
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) AnsaApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Null until a notification with id 4660 has been posted, which is what the polling loops
        // below wait on.
        return shadowOf(nm).getNotification(4660);
    }

    @Test
    public void deviceIsRegisteredAndAPushRaisesTheNotification() {
        String me = AppTestSupport.uniqueName("gc");
        XmppConnection connection = AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
        // Copy-on-write lists, because the listeners add packets from the connection's threads
        // while the polling lambda iterates them on the test thread.
        final List<Packet> sent = new CopyOnWriteArrayList<>();
        final List<Packet> replies = new CopyOnWriteArrayList<>();
        // Outgoing IQs are recorded here and incoming IQs on the next line, so that a request can
        // be paired with its reply by packet ID.
        connection.addPacketSendingListener(sent::add, new PacketTypeFilter(IQ.class));
        connection.addPacketListener(replies::add, new PacketTypeFilter(IQ.class));

        Context context = AnsaApplication.getInstance();
        GCMIntentService.registerDevice(context, true);
        // Running the started service is what leaves a registration id in GCMRegistrar to search
        // the sent packets for.
        runStartedGcmService();
        String token = GCMRegistrar.getRegistrationId(context);
        // The wait ends when the IQ carrying the token has a reply with the same packet ID of type
        // RESULT; an ERROR reply keeps returning false until the 15 s timeout.
        AppTestSupport.idleUntil("server's answer to the device token", 15000, () -> {
            for (Packet p : sent) {
                if (p.toXML().contains("<device_token>" + token + "</device_token>")) {
                    for (Packet r : replies) {
                        if (p.getPacketID().equals(r.getPacketID())) {
                            return ((IQ) r).getType() == IQ.Type.RESULT;
                        }
                    }
                }
            }
            return false;
        });

        // The JID matches the logged-in account, so this push should produce a notification.
        push(me + "@127.0.0.1");
        AppTestSupport.idleUntil("push notification", 15000, () -> notification() != null);
        Notification n = notification();
        assertEquals(context.getString(R.string.app_name), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The count is 1 because this is the account's first push.
        assertEquals(context.getString(R.string.new_messages_count, 1), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertNotNull(n.contentIntent);
    }

    @Test
    public void pushForAnotherAccountOrWithPushesOffIsIgnored() {
        String me = AppTestSupport.uniqueName("gc");
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");

        // A push addressed to some other account.
        push(AppTestSupport.uniqueName("other") + "@127.0.0.1");
        AnsaApplication.getSecurePreferences().edit().putBoolean("push_key", false).commit();
        push(me + "@127.0.0.1");
        // A fixed one-second idle, since here the expectation is that nothing appears; neither of
        // the two pushes may have posted a notification.
        AppTestSupport.idleFor(1000);
        assertNull(notification());

        // With pushes back on, the same push must now show, which shows that the earlier null came
        // from the checks and not from a broken path.
        AnsaApplication.getSecurePreferences().edit().putBoolean("push_key", true).commit();
        push(me + "@127.0.0.1");
        AppTestSupport.idleUntil("push notification", 15000, () -> notification() != null);
    }
}
