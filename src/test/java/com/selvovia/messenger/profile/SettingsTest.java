/*
 * Drives the settings fragment that ProfileActivity holds under the tag "Profile". The tests tap
 * preference rows through click, then check the stored preferences, the app-level getters and the
 * XMPP traffic. The tone test installs DeviceSounds as the "media" provider and a
 * ShadowMediaPlayer create listener, so listing and previewing tones runs without a device. The
 * push test records the device tokens the connection sends and runs GCMIntentService by hand
 * through deliverGcmBroadcast. The status test makes a second account a friend through the roster
 * and reads the presences it receives. tearDown closes the opened screens and the peer.
 */
package com.selvovia.messenger.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.Preference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.xmpp.XmppConnector;
import com.selvovia.messenger.database.DAO.NotificationTonesDAO;
import com.selvovia.messenger.services.GCMIntentService;
import com.selvovia.messenger.ui.activities.ProfileActivity;
import com.selvovia.messenger.ui.fragments.SettingsFragment;
import com.selvovia.messenger.xmpp.XmppConnection;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The settings inside the profile — tone, push, online status, silence, sounds, vibration. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final OpenedScreens screens = new OpenedScreens();

    /**
     * CHIME and BELL are rows 1 and 2 of the internal audio table, and OWN_SOUND is row 7 of the
     * external one: exactly the rows DeviceSounds answers with the titles "Chime", "Bell" and "My
     * sound".
     */
    private static final Uri CHIME = Uri.parse("content://media/internal/audio/media/1");
    private static final Uri BELL = Uri.parse("content://media/internal/audio/media/2");
    private static final Uri OWN_SOUND = Uri.parse("content://media/external/audio/media/7");

    /**
     * Only the status test sets peer; in the other tests it is still null when tearDown passes it
     * to closeSession.
     */
    private Peer peer;

    @After
    public void tearDown() {
        AppTestSupport.closeSession(screens, peer);
    }

    @Test
    public void notificationToneIsPreviewedChosenAndAddedFromAudio() {
        login();
        // the device's notification sounds (the host's part)
        Robolectric.setupContentProvider(DeviceSounds.class, "media");
        // The system notification sound is set to CHIME, so before any choice the preference
        // summary reads "Chime", the title DeviceSounds gives row 1.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.NOTIFICATION_SOUND, CHIME.toString());
        final ShadowMediaPlayer[] preview = new ShadowMediaPlayer[1];
        // The listener keeps the shadow of the most recently created MediaPlayer, which the test
        // then treats as the preview player.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                preview[0] = shadow;
            }
        });
        // Registers BELL with an 800 ms duration and no preparation delay, because
        // ShadowMediaPlayer rejects a data source it has no media info for. Without this,
        // previewing Bell would fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), BELL),
                new ShadowMediaPlayer.MediaInfo(800, 0));
        SettingsFragment settings = openSettings();
        Preference tone = settings.findPreference("new_message_tone");
        assertEquals("Chime", tone.getSummary().toString());

        // list: the default first, then the device's sounds; tapping a row previews it
        click(settings, "new_message_tone");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = (ListView) dialog.findViewById(R.id.list_notification_select);
        // The list has header views, so its adapter is a HeaderViewListAdapter; the wrapped
        // adapter holds only the tones. Here that is the default, Chime and Bell, so the count is
        // 3 and index 2 is Bell.
        android.widget.ListAdapter tones = ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
        assertEquals(3, tones.getCount());
        assertEquals("Bell", tones.getItem(2));
        tones.getView(2, null, rows).performClick();
        // Tapping a row starts playback of that tone, so the captured player must be STARTED with
        // BELL as its source.
        assertEquals(ShadowMediaPlayer.State.STARTED, preview[0].getState());
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), BELL), preview[0].getDataSource());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper, so the summary and the stored tone show the
        // choice made in the dialog.
        ShadowLooper.idleMainLooper();
        assertEquals("Bell", tone.getSummary().toString());
        // The chosen tone is persisted as its content Uri string through NotificationTonesDAO.
        assertEquals(BELL.toString(), NotificationTonesDAO.getUserNotificationTone().getUri());

        // later, in a new settings screen, confirming without a tap keeps the pre-checked tone
        settings = openSettings();
        tone = settings.findPreference("new_message_tone");
        click(settings, "new_message_tone");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The second screen opens with Bell checked, so confirming without a tap must keep Bell
        // rather than fall back to the default.
        assertEquals("Bell", tone.getSummary().toString());

        // "add" opens the audio picker; the picked sound becomes the tone
        click(settings, "new_message_tone");
        rows = (ListView) dialog.findViewById(R.id.list_notification_select);
        // Position 0 of the outer adapter is the header row, which is the "add" entry, not a tone.
        rows.getAdapter().getView(0, null, rows).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(settings.getActivity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        // The picked Uri is OWN_SOUND; DeviceSounds answers its external path with the title "My
        // sound", which becomes the summary.
        Shadows.shadowOf(settings.getActivity()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(OWN_SOUND));
        assertEquals("My sound", tone.getSummary().toString());
        assertEquals(OWN_SOUND.toString(), NotificationTonesDAO.getUserNotificationTone().getUri());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pushSwitchUnregistersAndRegistersTheDevice() {
        XmppConnection connection = login();
        // The packet listener writes this list and the waiting check reads it; a copy-on-write
        // list lets both happen without locking.
        final List<String> tokens = new CopyOnWriteArrayList<String>();
        connection.addPacketSendingListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                String xml = packet.toXML();
                // Only packets of the device-token namespace are recorded. The regex keeps the
                // text between the device_token tags, so an empty element yields "".
                if (xml.contains("jabber:iq:set_device_token_os_version")) {
                    tokens.add(xml.replaceAll(".*<device_token>(.*)</device_token>.*", "$1"));
                }
            }
        }, null);
        SettingsFragment settings = openSettings();

        click(settings, "push_key");
        // Turning push off writes false under "push_key" into both the secure and the user
        // preferences.
        assertFalse(AnsaApplication.getSecurePreferences().getBoolean("push_key", true));
        assertFalse(AnsaApplication.getUserPreferences().getBoolean("push_key", true));
        // The GCM work started by the switch runs only when the test executes the service.
        // Afterwards the last token sent must be empty and GCMRegistrar must hold no registration
        // id.
        deliverGcmBroadcast();
        waitFor("empty device token", tokens, "");
        assertEquals("", GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()));

        click(settings, "push_key");
        assertTrue(AnsaApplication.getSecurePreferences().getBoolean("push_key", false));
        deliverGcmBroadcast();
        // After switching push back on, a non-empty registration id exists, and that same id must
        // be the last token sent to the server.
        String regId = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
        assertFalse(regId.isEmpty());
        waitFor("device token", tokens, regId);
    }

    @Test
    public void statusSwitchShowsTheUserOfflineToFriends() throws Exception {
        String user = AppTestSupport.uniqueName("st");
        AppTestSupport.registerAndLogin(user, "secret1", user + "@mail.example");
        peer = Peer.registered(AppTestSupport.uniqueName("fr"));
        // A force_both entry gives a two-way subscription at once, so the peer receives this
        // user's status presences.
        peer.connection.getRoster().createEntry(user + "@127.0.0.1", user, new String[]{"Friends"},
                RosterPacket.ItemType.force_both);
        SettingsFragment settings = openSettings();
        // the switch sends the presence only over a connection that can be used
        AppTestSupport.idleUntil("connection usable", 10000, XmppConnector::canUseConnection);

        click(settings, "status_key");
        assertFalse(AnsaApplication.getUserPreferences().getBoolean("status_key", true));
        // Switching status off stores false and must reach the friend as an offline presence;
        // switching it on again must reach it as online.
        waitForPresence(user, true);

        click(settings, "status_key");
        assertTrue(AnsaApplication.getUserPreferences().getBoolean("status_key", false));
        waitForPresence(user, false);
    }

    @Test
    public void soundAndVibrationSwitchesWriteTheKeysTheNotificationsRead() {
        login();
        SettingsFragment settings = openSettings();

        click(settings, "in_app_sounds");
        assertFalse(AnsaApplication.getUserPreferences().getBoolean("in_app_sounds", true));
        click(settings, "vibration");
        assertTrue(AnsaApplication.getUserPreferences().getBoolean("vibration", false));
        assertTrue(AnsaApplication.shouldVibrate());
        click(settings, "in_app_vibration");
        assertTrue(AnsaApplication.getUserPreferences().getBoolean("in_app_vibration", false));

        click(settings, "silence");
        assertTrue(AnsaApplication.getUserPreferences().getBoolean("silence", false));
        assertFalse(AnsaApplication.shouldVibrate());
        assertNull(AnsaApplication.getNotificationSound());
        assertFalse(settings.findPreference("in_app_sounds").isEnabled());
    }

    /**
     * Registers and logs in a fresh account, returning the connection for tests that watch its
     * traffic.
     */
    private static XmppConnection login() {
        String user = AppTestSupport.uniqueName("set");
        return AppTestSupport.registerAndLogin(user, "secret1", user + "@mail.example");
    }

    /**
     * Each call opens another ProfileActivity, tracked by screens until tearDown, and idles 100 ms
     * before looking the fragment up by its "Profile" tag. A later call therefore works on a new
     * fragment while the old one stays open.
     */
    private SettingsFragment openSettings() {
        ProfileActivity profile = screens.open(ProfileActivity.class);
        AppTestSupport.idleFor(100);
        return (SettingsFragment) profile.getFragmentManager().findFragmentByTag("Profile");
    }

    /** Taps the row of this preference in the settings list. */
    private static void click(SettingsFragment settings, String key) {
        // The list is searched by identity, because row positions do not equal preference order
        // once categories and headers are present. The test idles 50 ms after the click so that
        // its effects run. A key with no visible row raises an AssertionError.
        Preference preference = settings.findPreference(key);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                AppTestSupport.idleFor(50);
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** The host's part of GCM: the receiver started the intent service; run it. */
    private static void deliverGcmBroadcast() {
        Intent started;
        // getNextStartedService removes each recorded start, so other services are skipped and
        // dropped until GCMIntentService is found. A later call then sees only starts made after
        // this one.
        while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
                // Robolectric does not run intent services on its own, so the service is created
                // and its onHandleIntent is called directly with the recorded intent.
                Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
                return;
            }
        }
        throw new AssertionError("GCMIntentService was not started");
    }

    private static void waitFor(String what, final List<String> tokens, final String token) {
        AppTestSupport.idleUntil(what, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the most recent token counts, so a token sent earlier, such as during
                // login, cannot satisfy the wait.
                return !tokens.isEmpty() && token.equals(tokens.get(tokens.size() - 1));
            }
        });
    }

    private void waitForPresence(final String user, final boolean offline) {
        AppTestSupport.idleUntil(offline ? "offline presence" : "online presence", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans the received packets from newest to oldest and lets the first status
                // presence from user decide. For example, if the newest is an offline presence,
                // waiting for offline succeeds even if an older online one exists.
                for (int i = peer.received.size() - 1; i >= 0; i--) {
                    Packet p = peer.received.get(i);
                    // subscription presences (the friendship's, arriving late) say nothing of the status
                    if (p instanceof Presence && p.getFrom() != null && p.getFrom().startsWith(user + "@")
                            && (((Presence) p).getType() == Presence.Type.available || ((Presence) p).getType() == Presence.Type.unavailable)) {
                        // Compares whether that latest status presence is offline with the
                        // expected offline flag; a mismatch keeps the wait going.
                        return ((Presence) p).isOffline() == offline;
                    }
                }
                return false;
            }
        });
    }

    /** MediaStore's audio table as far as the tone list reads it: two notification sounds and one song. */
    public static class DeviceSounds extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A null projection falls back to the _ID and TITLE columns.
            String[] columns = projection != null ? projection
                    : new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE};
            MatrixCursor cursor = new MatrixCursor(columns);
            // Internal Uris serve the two notification sounds and any other path serves the song,
            // so the song never appears in the notification list.
            boolean internal = uri.getPath().startsWith("/internal/");
            String id = uri.getLastPathSegment();
            if (internal) {
                addIfMatches(cursor, columns, id, 1, "Chime", true);
                addIfMatches(cursor, columns, id, 2, "Bell", true);
            } else {
                addIfMatches(cursor, columns, id, 7, "My sound", false);
            }
            return cursor;
        }

        private static void addIfMatches(MatrixCursor cursor, String[] columns, String id, long rowId, String title,
                                         boolean notification) {
            // A notification row matches when the last segment is "media", that is, a query over
            // the whole table, or its own row id. The song matches only by id. For example,
            // .../internal/audio/media returns Chime and Bell, .../internal/audio/media/2 returns
            // only Bell, and .../external/audio/media/7 returns My sound.
            if (!(notification && "media".equals(id)) && !String.valueOf(rowId).equals(id)) {
                return;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // The _ID column gets the row id as a long and every other requested column gets
                // the title.
                row[i] = MediaStore.Audio.Media._ID.equals(columns[i]) ? (Object) rowId : title;
            }
            cursor.addRow(row);
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports the same audio MIME type.
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
