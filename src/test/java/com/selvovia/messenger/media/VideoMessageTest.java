package com.selvovia.messenger.media;

import static com.selvovia.messenger.media.MediaTestSupport.ATTACH_VIDEO;
import static com.selvovia.messenger.media.MediaTestSupport.VIDEOS;
import static com.selvovia.messenger.media.MediaTestSupport.answer;
import static com.selvovia.messenger.media.MediaTestSupport.attach;
import static com.selvovia.messenger.media.MediaTestSupport.awaitPeerMessage;
import static com.selvovia.messenger.media.MediaTestSupport.awaitStored;
import static com.selvovia.messenger.media.MediaTestSupport.decrypt;
import static com.selvovia.messenger.media.MediaTestSupport.encrypt;
import static com.selvovia.messenger.media.MediaTestSupport.myJid;
import static com.selvovia.messenger.media.MediaTestSupport.openChat;
import static com.selvovia.messenger.media.MediaTestSupport.s3Get;
import static com.selvovia.messenger.media.MediaTestSupport.sendMediaFromPeer;
import static com.selvovia.messenger.media.MediaTestSupport.startSession;
import static com.selvovia.messenger.media.MediaTestSupport.tapMenu;
import static com.selvovia.messenger.media.MediaTestSupport.tapMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.VideoView;

import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.activities.VideoPreviewActivity;
import com.selvovia.messenger.utils.misc.StorageHelper;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * Job 12: a video from the gallery is previewed in VideoPreviewActivity and sent through the
 * stand-in S3; a video the peer sends is downloaded and played.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMessageTest {
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        MediaTestSupport.deviceForMedia();
        peer = startSession("video");
    }

    @After
    public void tearDown() {
        peer.close();
        AppTestSupport.closeSession();
    }

    @Test
    public void galleryVideoIsPreviewedAndSentThroughS3() throws Exception {
        ChatActivity chat = openChat(peer.jid()).get();
        Intent pick = attach(chat, ATTACH_VIDEO);
        assertEquals("video/*", pick.getType());
        byte[] clip = video();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(clip);
        out.close();
        answer(chat, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        Intent show = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), show.getComponent().getClassName());
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, show).setup().get();
        VideoView player = (VideoView) preview.findViewById(R.id.videoView);
        assertEquals(file.getPath(), shadowOf(player).getVideoPath());
        // Self-destruct off, then on again (the default timer), then send.
        tapMenu(preview, R.id.menu_action_autodestruction);
        tapMenu(preview, R.id.menu_action_autodestruction);
        tapMenu(preview, R.id.menu_send_picture);
        AppTestSupport.idleUntil("preview closes after sending", 10000, preview::isFinishing);

        Message video = awaitPeerMessage(peer, "video_message");
        assertEquals(30, video.getExpire());
        awaitPeerMessage(peer, "media_uploaded", video.getPacketID());
        assertArrayEquals(clip, decrypt(null, s3Get(VIDEOS, video.getPacketID())));
        assertEquals("the gallery's file stays", clip.length, file.length());
    }

    @Test
    public void receivedVideoIsDownloadedAndPlayed() throws Exception {
        byte[] clip = video();
        Message sent = Message.getMediaMessage(myJid(), peer.user, "video_message");
        sent.setExpire(10);
        sendMediaFromPeer(peer, sent, VIDEOS, clip, encrypt(null, clip));
        Message stored = awaitStored(sent.getPacketID(), Message.Status.OK);
        File file = StorageHelper.getMediaMessageFolder(stored);
        assertArrayEquals(clip, MediaTestSupport.readAll(new java.io.FileInputStream(file)));

        ChatActivity chat = openChat(peer.jid()).get();
        tapMessage(chat, sent.getPacketID());
        Intent play = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), play.getComponent().getClassName());
        VideoPreviewActivity player = Robolectric.buildActivity(VideoPreviewActivity.class, play).setup().get();
        final ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals(file.getPath(), video.getVideoPath());
        // A self-destructing video plays at once, and the sender learns it was seen.
        AppTestSupport.idleUntil("video plays", 10000, () -> video.getCurrentVideoState() == ShadowVideoView.START);
        awaitPeerMessage(peer, "read", sent.getPacketID());
    }

    private static byte[] video() {
        byte[] clip = new byte[48 * 1024];
        new Random(12).nextBytes(clip);
        System.arraycopy(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'}, 0, clip, 0, 12);
        return clip;
    }
}
