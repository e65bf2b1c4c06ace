/*
 * Covers video messages in both directions under Robolectric. A gallery pick and a camera
 * recording are each routed by the chat into VideoPreviewActivity, and the gallery clip is then
 * sent and checked on the peer's side and in S3. An incoming clip is uploaded by the peer, must
 * land decrypted on disk, and plays from the chat, which reports it as read. Intents the chat
 * starts are captured and their activities built by hand, with results returned through answer.
 */
package com.selvovia.messenger.media;

import static com.selvovia.messenger.media.MediaTestSupport.ATTACH_CAMERA;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Environment;
import android.widget.VideoView;

import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.CameraActivity;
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
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

/**
 * A video from the camera or the gallery is previewed in VideoPreviewActivity and sent through the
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
        // The clip is written to the public Movies folder so the chat receives a file URI, just as
        // with a gallery pick.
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
        // The preview plays the picked file from its own path, without a copy.
        assertEquals(file.getPath(), shadowOf(player).getVideoPath());
        // Self-destruct off, then on again (the default timer), then send.
        tapMenu(preview, R.id.menu_action_autodestruction);
        tapMenu(preview, R.id.menu_action_autodestruction);
        tapMenu(preview, R.id.menu_send_picture);
        AppTestSupport.idleUntil("preview closes after sending", 10000, preview::isFinishing);

        Message video = awaitPeerMessage(peer, "video_message");
        assertEquals(30, video.getExpire());
        awaitPeerMessage(peer, "media_uploaded", video.getPacketID());
        // The S3 object must decrypt to exactly the picked bytes, and the length check shows that
        // sending leaves the gallery's file untouched.
        assertArrayEquals(clip, decrypt(null, s3Get(VIDEOS, video.getPacketID())));
        assertEquals("the gallery's file stays", clip.length, file.length());
    }

    @Test
    public void cameraVideoIsRecordedAndPreviewed() throws Exception {
        ChatActivity chat = openChat(peer.jid()).get();
        Intent camera = attach(chat, ATTACH_CAMERA);
        shadowOf(chat.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Registers a high-quality camcorder profile for camera 0, so a profile exists when
        // recording starts.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        CameraActivity recorder = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        // This click switches to video mode. The first capture tap starts recording and disables
        // the mode button while it runs; the second tap stops the recording and finishes the
        // activity.
        recorder.findViewById(R.id.btn_change_camera_mode).performClick();
        recorder.findViewById(R.id.btnCapture).performClick();
        assertFalse("mode locked while recording", recorder.findViewById(R.id.btn_change_camera_mode).isEnabled());
        recorder.findViewById(R.id.btnCapture).performClick();
        assertTrue(recorder.isFinishing());
        Intent video = shadowOf(recorder).getResultIntent();
        assertEquals(camera.getStringExtra("video_output_key"), video.getStringExtra("video_output_key"));
        // The recorder's own result code is passed through, and the preview must open on the path
        // the chat asked the recorder to write to.
        answer(chat, camera, shadowOf(recorder).getResultCode(), video);

        Intent show = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), show.getComponent().getClassName());
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, show).setup().get();
        assertEquals(video.getStringExtra("video_output_key"),
                shadowOf((VideoView) preview.findViewById(R.id.videoView)).getVideoPath());
    }

    @Test
    public void receivedVideoIsDownloadedAndPlayed() throws Exception {
        byte[] clip = video();
        // The message is built here, addressed to the app's own JID, so that its expire can be set
        // to 10 before the peer sends it.
        Message sent = Message.getMediaMessage(myJid(), peer.user, "video_message");
        sent.setExpire(10);
        sendMediaFromPeer(peer, sent, VIDEOS, clip, encrypt(null, clip));
        Message stored = awaitStored(sent.getPacketID(), Message.Status.OK);
        // Status OK means the download has finished, and the stored file must equal the plaintext
        // clip.
        File file = StorageHelper.getMediaMessageFile(stored);
        assertArrayEquals(clip, MediaTestSupport.readAll(new java.io.FileInputStream(file)));

        ChatActivity chat = openChat(peer.jid()).get();
        tapMessage(chat, sent.getPacketID());
        // Tapping a received video starts VideoPreviewActivity on the downloaded file's path.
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
        // The clip is 48 * 1024 = 49152 bytes from a fixed seed, so every run sends the same
        // content. Its first 12 bytes are then overwritten with the fixed header below.
        byte[] clip = new byte[48 * 1024];
        new Random(12).nextBytes(clip);
        System.arraycopy(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'}, 0, clip, 0, 12);
        return clip;
    }
}
