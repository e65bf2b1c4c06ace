/*
 * Drives the chat screen under Robolectric against a live peer session to check voice messages in
 * both directions. setUp prepares the device for media, makes every media source report a
 * two-second length and starts a session whose peer tearDown closes again. The sending test holds
 * the record button through record(), which waits for recording to begin and writes the bytes the
 * recorder would have produced, then checks what reached the peer and storage. The receiving test
 * has the peer send audio first, then plays it from its message row and waits for the read notice.
 */
package com.selvovia.messenger.media;

import static com.selvovia.messenger.media.MediaTestSupport.AUDIO;
import static com.selvovia.messenger.media.MediaTestSupport.awaitPeerMessage;
import static com.selvovia.messenger.media.MediaTestSupport.awaitStored;
import static com.selvovia.messenger.media.MediaTestSupport.chatFragment;
import static com.selvovia.messenger.media.MediaTestSupport.decrypt;
import static com.selvovia.messenger.media.MediaTestSupport.encrypt;
import static com.selvovia.messenger.media.MediaTestSupport.messageRow;
import static com.selvovia.messenger.media.MediaTestSupport.openChat;
import static com.selvovia.messenger.media.MediaTestSupport.s3Get;
import static com.selvovia.messenger.media.MediaTestSupport.sendMediaFromPeer;
import static com.selvovia.messenger.media.MediaTestSupport.startSession;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.widgets.SendPanelView;
import com.selvovia.messenger.utils.audio.AudioPlaybackHelper;
import com.selvovia.messenger.utils.misc.StorageHelper;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * A voice message recorded by holding the send button goes through the stand-in S3 (too
 * short a recording is refused); a voice message the peer sends is downloaded and played.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
    /**
     * The other end of the chat, created in setUp and closed in tearDown; the tests assert on the
     * packets it receives.
     */
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        MediaTestSupport.deviceForMedia();
        // Every sound plays for two seconds (the recorder's cues, the voice messages).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        peer = startSession("voice");
    }

    @After
    public void tearDown() {
        peer.close();
        AppTestSupport.closeSession();
    }

    @Test
    public void heldRecordingIsSentThroughS3AndTooShortIsRefused() throws Exception {
        ChatActivity chat = openChat(peer.jid()).get();

        // This recording is refused; the only thing it changes from the accepted one below is the
        // size of the written file, 32 KiB against 40 KiB.
        record(chat, sound(32 * 1024));
        // The app's toasts carry their text in their own view.
        assertEquals(chat.getString(R.string.err_voice_so_short),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());

        byte[] voice = sound(40 * 1024);
        record(chat, voice);
        // The audio message reaches the peer first, and the media_uploaded notice with the same
        // packet ID is awaited before the object is fetched, so the fetch does not run ahead of
        // the upload.
        Message sent = awaitPeerMessage(peer, "audio_message");
        awaitPeerMessage(peer, "media_uploaded", sent.getPacketID());
        // The object sits in the AUDIO bucket under the message's packet ID and must decrypt back
        // to exactly the recorded bytes.
        assertArrayEquals(voice, decrypt(null, s3Get(AUDIO, sent.getPacketID())));
        // Counts every audio message the peer has received, so a send of the refused 32 KiB
        // recording as well would make this 2.
        assertEquals("only the long recording was sent", 1, countAudio());
    }

    @Test
    public void receivedVoiceIsDownloadedAndPlayed() throws Exception {
        byte[] voice = sound(40 * 1024);
        // The peer hands over both the plain bytes and their encrypted form; the message must then
        // be stored with status OK before the chat is opened.
        Message sent = sendMediaFromPeer(peer, "audio_message", AUDIO, voice, encrypt(null, voice));
        awaitStored(sent.getPacketID(), Message.Status.OK);

        ChatActivity chat = openChat(peer.jid()).get();
        // Playback is started from the message's own row; the helper read next belongs to the chat
        // fragment, so it reports which message is playing.
        messageRow(chat, sent.getPacketID()).findViewById(R.id.panel_audio_playback).performClick();
        final AudioPlaybackHelper playback = chatFragment(chat).audioPlayback;
        // Advances the main looper in 50 ms slices for up to 10 s; every source reports a 2 s
        // length, so the check catches the player while it plays rather than after it ends.
        AppTestSupport.idleUntil("voice plays", 10000, () -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return playback.isPlaying();
        });
        assertEquals(sent.getPacketID(), playback.getMessage().getPacketID());
        // Played means read: the sender is told.
        awaitPeerMessage(peer, "read", sent.getPacketID());
    }

    /**
     * Holds the send button (empty text field), lets the start cue play so recording begins,
     * "records" data (Robolectric's MediaRecorder writes nothing), and lets go.
     */
    private static void record(ChatActivity chat, byte[] data) throws Exception {
        final SendPanelView panel = (SendPanelView) chat.findViewById(R.id.send_panel);
        View button = chat.findViewById(R.id.send_record);
        long t = SystemClock.uptimeMillis();
        // Down and up are separate events with a wait between them, so the button sees one
        // continuous hold at (10, 10).
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The start cue also reports 2 s, so recording begins only after several 100 ms advances
        // of the main looper; 10 s is the upper bound.
        AppTestSupport.idleUntil("recording starts after the cue", 10000, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return panel.isRecording();
        });
        // The bytes go into the temp file only after recording has begun and before release, so
        // the file holds exactly data when the button is let go.
        FileOutputStream out = new FileOutputStream(StorageHelper.getTempFile("tmp_voice.wav"));
        out.write(data);
        out.close();
        t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        // Runs the work the release posted to the main looper before the caller asserts on toasts
        // or packets.
        ShadowLooper.idleMainLooper();
    }

    private int countAudio() {
        int count = 0;
        for (org.jivesoftware.smack.packet.Packet p : peer.received) {
            // Only Message packets flagged as audio count; receipts and other packets the peer
            // gets are ignored.
            if (p instanceof Message && ((Message) p).isAudio()) {
                count++;
            }
        }
        return count;
    }

    private static byte[] sound(int length) {
        byte[] data = new byte[length];
        // Seeding with the length makes the bytes repeatable: sound(40 * 1024) yields the same
        // 40960 bytes in both tests.
        new Random(length).nextBytes(data);
        return data;
    }
}
