/*
 * Checks how AnsaApplication decides sound and vibration, and how several chats are merged into
 * one notification. The first test needs only user preferences. It changes them step by step and
 * creates or destroys AppFocusService to switch between foreground and background. The second test
 * logs in, has two Peers send messages, and reads the shared notification and the intent
 * NotificationsDAO builds for it. tearDown undoes the static state the tests change: the focus
 * service, the IS_REMOVING_ACCOUNT flag, the peers and the session.
 */
package com.selvovia.messenger.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.database.DAO.NotificationsDAO;
import com.selvovia.messenger.model.NotificationTone;
import com.selvovia.messenger.services.AppFocusService;
import com.selvovia.messenger.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the notifications rest on: tone, vibration and silence; one notification for several chats. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
    /**
     * Every peer a test creates is added here, so tearDown closes it even when an assertion fails.
     */
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Non-null while AppFocusService is created; its existence is what makes the app count as in
     * the foreground.
     */
    private ServiceController<AppFocusService> focus;

    @After
    public void tearDown() {
        // The service and the static flag are reset here, so a failed test does not leave the next
        // test in the foreground or removing an account.
        if (focus != null) {
            focus.destroy();
        }
        AnsaApplication.IS_REMOVING_ACCOUNT = false;
        for (Peer peer : peers) {
            peer.close();
        }
        AppTestSupport.closeSession();
    }

    @Test
    public void toneAndVibrationFollowSilenceInAppAndVibrationSettings() {
        // Only the user's preferences are set up; these rules are read without any login.
        AnsaApplication.initUserPreferences(AppTestSupport.uniqueName("nr"));
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        SharedPreferences prefs = AnsaApplication.getUserPreferences();
        // The tone is stored as the JSON of a NotificationTone, and getNotificationSound must give
        // back its URI.
        prefs.edit().putString("new_message_tone", new Gson().toJson(new NotificationTone("Chime", tone.toString()))).commit();

        // In the background: the chosen tone plays; vibration only when switched on.
        assertEquals(tone, AnsaApplication.getNotificationSound());
        // Vibration is off until the vibration preference is set.
        assertFalse(AnsaApplication.shouldVibrate());
        // in_app_sounds is false here, yet in the background the tone still plays, because only
        // the background settings count.
        prefs.edit().putBoolean("vibration", true).putBoolean("in_app_sounds", false).commit();
        assertTrue(AnsaApplication.shouldVibrate());
        assertEquals(tone, AnsaApplication.getNotificationSound());

        // In the foreground the in-app switches decide.
        focus = Robolectric.buildService(AppFocusService.class).create();
        assertTrue(AppFocusService.isForeground());
        // In the foreground with the in-app switches unset, there is neither sound nor vibration,
        // even though vibration is on.
        assertNull(AnsaApplication.getNotificationSound());
        assertFalse(AnsaApplication.shouldVibrate());
        prefs.edit().putBoolean("in_app_sounds", true).putBoolean("in_app_vibration", true).commit();
        assertEquals(tone, AnsaApplication.getNotificationSound());
        assertTrue(AnsaApplication.shouldVibrate());

        // Silence mutes both, in the foreground and in the background.
        prefs.edit().putBoolean("silence", true).commit();
        // With silence on, even the in-app switches set just before give no sound and no
        // vibration.
        assertNull(AnsaApplication.getNotificationSound());
        assertFalse(AnsaApplication.shouldVibrate());
        focus.destroy();
        focus = null;
        assertNull(AnsaApplication.getNotificationSound());
        assertFalse(AnsaApplication.shouldVibrate());

        // No vibration while the account is being removed.
        prefs.edit().putBoolean("silence", false).commit();
        // Vibration and in-app vibration are both still on here, so the false result comes from
        // the removal flag alone.
        AnsaApplication.IS_REMOVING_ACCOUNT = true;
        assertFalse(AnsaApplication.shouldVibrate());
    }

    @Test
    public void severalChatsShareOneNotificationThatOpensTheListAndVibratesAsSet() throws Exception {
        String me = AppTestSupport.uniqueName("nr");
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
        // Vibration is switched on before any message, so the shared notification must carry
        // DEFAULT_VIBRATE.
        AnsaApplication.getUserPreferences().edit().putBoolean("vibration", true).commit();
        Peer first = Peer.registered(AppTestSupport.uniqueName("na"));
        peers.add(first);
        Peer second = Peer.registered(AppTestSupport.uniqueName("nb"));
        peers.add(second);

        NotificationsTest.sendText(first, me, "one");
        Context context = AnsaApplication.getInstance();
        // Waiting for the first chat's notification before the second peer sends fixes the order
        // in which the two chats arrive.
        NotificationsTest.waitForNotification(context.getString(R.string.new_messages_count, 1));
        NotificationsTest.sendText(second, me, "two");
        NotificationsTest.sendText(second, me, "three");

        // 1 message from the first peer plus 2 from the second make a total of 3; with more than
        // one chat, the title is the app name.
        Notification n = NotificationsTest.waitForNotification(context.getString(R.string.new_messages_count, 3));
        assertEquals(context.getString(R.string.app_name), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        List<String> lines = new ArrayList<>();
        for (CharSequence line : n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
            lines.add(line.toString());
        }
        // Each line is the sender and that chat's own count, the second peer's chat (2) listed
        // before the first's (1).
        assertEquals(Arrays.asList(second.user + " " + context.getString(R.string.new_messages_count, 2),
                first.user + " " + context.getString(R.string.new_messages_count, 1)), lines);
        // It opens the conversation list, not one chat (read from the DAO: Robolectric's
        // FLAG_UPDATE_CURRENT keeps the extras of the earlier one-chat intent).
        Intent tap = new NotificationsDAO().getNotifications(context, null).getIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Without launch_mode_key the intent does not point at a single chat.
        assertFalse(tap.hasExtra("launch_mode_key"));
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);

        // Silence: the next notification has neither sound nor vibration.
        AnsaApplication.getUserPreferences().edit().putBoolean("silence", true).commit();
        NotificationsTest.sendText(first, me, "four");
        // The fourth message raises the total from 3 to 4, which marks the notification raised
        // after silence was switched on.
        n = NotificationsTest.waitForNotification(context.getString(R.string.new_messages_count, 4));
        assertNull(n.sound);
        assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
        // An empty vibration pattern, together with no default vibration, means the device does
        // not vibrate at all.
        assertArrayEquals(new long[0], n.vibrate);
    }
}
