/*
 * Exercises the photo path end to end under Robolectric. On the sending side it covers the chat's
 * attach menu, CameraActivity, and EditorActivity with its drawing, filters, caption, timer and
 * gallery save, followed by the send that reaches the peer and S3. On the receiving side it covers
 * download and display in PhotoPreviewDialog. Activities the chat starts are captured as intents
 * and built by hand, and their results are fed back through answer, so each screen is driven in
 * turn rather than launched by the system. The package-private jpeg helper is also used by
 * MediaTransferErrorsTest.
 */
package com.selvovia.messenger.media;

import static com.selvovia.messenger.media.MediaTestSupport.ATTACH_CAMERA;
import static com.selvovia.messenger.media.MediaTestSupport.ATTACH_PHOTO;
import static com.selvovia.messenger.media.MediaTestSupport.IMAGES;
import static com.selvovia.messenger.media.MediaTestSupport.THUMBNAILS;
import static com.selvovia.messenger.media.MediaTestSupport.answer;
import static com.selvovia.messenger.media.MediaTestSupport.attach;
import static com.selvovia.messenger.media.MediaTestSupport.awaitPeerMessage;
import static com.selvovia.messenger.media.MediaTestSupport.awaitStored;
import static com.selvovia.messenger.media.MediaTestSupport.decrypt;
import static com.selvovia.messenger.media.MediaTestSupport.encrypt;
import static com.selvovia.messenger.media.MediaTestSupport.md5;
import static com.selvovia.messenger.media.MediaTestSupport.openChat;
import static com.selvovia.messenger.media.MediaTestSupport.s3Get;
import static com.selvovia.messenger.media.MediaTestSupport.sendMediaFromPeer;
import static com.selvovia.messenger.media.MediaTestSupport.startSession;
import static com.selvovia.messenger.media.MediaTestSupport.tapMenu;
import static com.selvovia.messenger.media.MediaTestSupport.tapMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.CameraActivity;
import com.selvovia.messenger.ui.activities.ChatActivity;
import com.selvovia.messenger.ui.activities.EditorActivity;
import com.selvovia.messenger.ui.dialogs.PhotoPreviewDialog;
import com.selvovia.messenger.ui.widgets.CameraPreview;
import com.selvovia.messenger.ui.widgets.DrawerImageView;
import com.selvovia.messenger.utils.misc.StorageHelper;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.larswerkman.holocolorpicker.ColorPicker;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * A photo from the camera is edited in PhotoEditorFragment and sent through the stand-in
 * S3; a photo the peer sends is downloaded, decrypted and shown in PhotoPreviewDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoMessageTest {
    private Peer peer;

    @Before
    public void setUp() throws Exception {
        MediaTestSupport.deviceForMedia();
        peer = startSession("photo");
    }

    @After
    public void tearDown() {
        peer.close();
        AppTestSupport.closeSession();
    }

    @Test
    public void editedCameraPhotoIsSavedAndSentEncrypted() throws Exception {
        ChatActivity chat = openChat(peer.jid()).get();
        Intent camera = attach(chat, ATTACH_CAMERA);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera: a back camera takes the shot after focusing and returns its path.
        shadowOf(chat.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CameraActivity cameraScreen = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        // the flash opens off and shows it; one tap turns it to auto
        ImageView flash = (ImageView) cameraScreen.findViewById(R.id.btnFlash);
        assertEquals(R.drawable.ic_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.drawable.ic_flash_auto, shadowOf(flash.getDrawable()).getCreatedFromResId());
        // The capture waits for focus. Invoking the shadow's autofocus callback with success lets
        // the shot go ahead, after which the activity finishes with its result.
        cameraScreen.findViewById(R.id.btnCapture).performClick();
        Camera lens = ((CameraPreview) cameraScreen.findViewById(R.id.cameraPreview)).getCamera();
        shadowOf(lens).invokeAutoFocusCallback(true, lens);
        AppTestSupport.idleUntil("camera returns the shot", 10000, cameraScreen::isFinishing);
        Intent shot = shadowOf(cameraScreen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(cameraScreen).getResultCode());
        // The result echoes the output path the chat put into the request extra, so the chat knows
        // where the shot was written.
        assertEquals(camera.getStringExtra("photo_output_key"), shot.getStringExtra("photo_output_key"));
        // Robolectric's camera delivers an empty picture: the test puts a real one in its place.
        writeJpeg(new File(shot.getStringExtra("photo_output_key")), 320, 240);
        answer(chat, camera, Activity.RESULT_OK, shot);

        // A camera result leads the chat to start the editor on the shot.
        Intent edit = shadowOf(chat).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        final EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
        final DrawerImageView drawer = (DrawerImageView) editor.findViewById(R.id.image_drawer);
        AppTestSupport.idleUntil("photo loaded", 10000, () -> drawer.getDrawable() != null);

        // A colour from the picker, then draw, undo, draw again.
        tapFloatingMenu(editor, R.id.image_drawing);
        // The colour from the picker dialog takes effect only after the positive button is clicked
        // and the main looper has run.
        AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        ColorPicker picker = (ColorPicker) colours.findViewById(R.id.picker);
        picker.setColor(Color.BLUE);
        colours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(picker.getColor(), drawer.getColor());
        final View undo = editor.findViewById(R.id.btn_undo);
        // One stroke makes the undo button visible, and undoing it hides the button again. The
        // second stroke is therefore the drawing that gets sent.
        stroke(drawer);
        AppTestSupport.idleUntil("undo offered", 5000, () -> undo.getVisibility() == View.VISIBLE);
        undo.performClick();
        AppTestSupport.idleUntil("nothing left to undo", 5000, () -> undo.getVisibility() == View.GONE);
        stroke(drawer);

        // The filters: the filtered preview replaces the drawing until back returns to it.
        final View filtered = editor.findViewById(R.id.gpuimageview);
        tapFloatingMenu(editor, R.id.image_filters);
        // Filters load in the background, so the wait also requires MediaTestSupport.busy() to
        // report that nothing is pending.
        AppTestSupport.idleUntil("filters loaded", 15000, () -> filtered.getVisibility() == View.VISIBLE
                && editor.findViewById(R.id.right).getVisibility() == View.VISIBLE && !MediaTestSupport.busy());
        // After one tap on R.id.right, the back press must return to the drawing and hide the
        // filtered view.
        editor.findViewById(R.id.right).performClick();
        editor.onBackPressed();
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertEquals(View.GONE, filtered.getVisibility());

        // A caption, and a 10 s timer from the timer menu.
        tapFloatingMenu(editor, R.id.image_text);
        ((EditText) editor.findViewById(R.id.edit_text)).setText("Hello");
        tapMenu(editor, R.id.action_timer);
        AlertDialog timers = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 is the second entry of the timer list. The sent message is later expected to
        // carry an expire of 10.
        timers.getListView().performItemClick(null, 1, 1);

        // Save to the gallery.
        tapMenu(editor, R.id.action_save);
        ShadowContentResolver resolver = shadowOf(editor.getContentResolver());
        // Saving is asynchronous. The first insert into the content resolver gives the written
        // path, which must target external images and be non-empty.
        AppTestSupport.idleUntil("saved to the gallery", 10000, () -> !resolver.getInsertStatements().isEmpty());
        File saved = new File(resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertTrue(saved + " written", saved.length() > 0);

        // Send: the message goes to the peer, the encrypted picture and its thumbnail to S3.
        tapMenu(editor, R.id.action_continue);
        // The sent message carries the timer's expire and gets a media_uploaded notice. Its S3
        // object must decrypt to bytes that match the announced checksum and start with the two
        // bytes checked below, and a thumbnail must exist under the same ID.
        Message image = awaitPeerMessage(peer, "image_message");
        assertEquals(10, image.getExpire());
        awaitPeerMessage(peer, "media_uploaded", image.getPacketID());
        byte[] picture = decrypt(null, s3Get(IMAGES, image.getPacketID()));
        assertEquals(image.getChecksum(), md5(picture));
        assertEquals((byte) 0xFF, picture[0]);
        assertEquals((byte) 0xD8, picture[1]);
        assertNotNull("thumbnail uploaded", s3Get(THUMBNAILS, image.getPacketID()));
        // The editor closes once the message is sent, and the stored copy ends in UPLOADED.
        assertTrue(editor.isFinishing());
        awaitStored(image.getPacketID(), Message.Status.UPLOADED);
    }

    @Test
    public void galleryPhotoIsEditedAndBackDoesNotOpenTheCamera() throws Exception {
        ChatActivity chat = openChat(peer.jid()).get();
        Intent pick = attach(chat, ATTACH_PHOTO);
        // The pick intent asks for any image type, and the answer delivers a file URI the way a
        // gallery would.
        assertEquals("image/*", pick.getType());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gallery.jpg");
        writeJpeg(file, 40, 30);
        answer(chat, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        Intent edit = shadowOf(chat).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
        final DrawerImageView drawer = (DrawerImageView) editor.findViewById(R.id.image_drawer);
        AppTestSupport.idleUntil("gallery photo loaded", 10000, () -> drawer.getDrawable() != null);
        // leaving the editor back to the source reopens the camera only for camera shots
        answer(chat, edit, Activity.RESULT_FIRST_USER, null);
        // A null from getNextStartedActivity means the chat started nothing in response to the
        // editor's result.
        assertEquals(null, shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void receivedPhotoIsDownloadedDecryptedAndShown() throws Exception {
        byte[] jpeg = jpeg(64, 48);
        // The peer uploads the encrypted bytes and sends the message announcing them. Status OK
        // means the app has downloaded the picture, and the file on disk must equal the original
        // plaintext JPEG.
        Message sent = sendMediaFromPeer(peer, "image_message", IMAGES, jpeg, encrypt(null, jpeg));
        Message stored = awaitStored(sent.getPacketID(), Message.Status.OK);
        File file = StorageHelper.getMediaMessageFile(stored);
        assertArrayEquals(jpeg, MediaTestSupport.readAll(new FileInputStream(file)));

        ChatActivity chat = openChat(peer.jid()).get();
        // Tapping the message opens the preview as a fragment tagged with its class's simple name.
        tapMessage(chat, sent.getPacketID());
        final PhotoPreviewDialog preview = (PhotoPreviewDialog) chat.getSupportFragmentManager()
                .findFragmentByTag(PhotoPreviewDialog.class.getSimpleName());
        assertNotNull("preview opened", preview);
        // 64x48 is the size of the JPEG the peer sent, so the wait ends only when that decoded
        // picture itself is shown.
        AppTestSupport.idleUntil("photo shown", 10000, () -> "64x48".equals(shownSize(preview)));
    }

    /** The size of the picture the preview's page shows ("" while none). */
    private static String shownSize(PhotoPreviewDialog preview) {
        // The method is polled by idleUntil. A missing view, a hidden image or a drawable that is
        // not a bitmap all mean the page is not ready yet.
        ImageView image = preview.getView() == null ? null : (ImageView) preview.getView().findViewById(R.id.image);
        if (image == null || image.getVisibility() != View.VISIBLE || !(image.getDrawable() instanceof BitmapDrawable)) {
            return "";
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** Opens the editor's floating menu with its "+" and taps one of its buttons once they have unfolded. */
    private static void tapFloatingMenu(EditorActivity editor, int id) {
        final FloatingActionsMenu menu = (FloatingActionsMenu) editor.findViewById(R.id.floating_menu);
        final View button = editor.findViewById(id);
        menu.findViewById(R.id.fab_expand_menu_button).performClick();
        // The button is tapped only after the menu reports expanded and the button is fully
        // opaque, that is, once its unfold has finished.
        AppTestSupport.idleUntil("floating menu open", 5000, () -> menu.isExpanded() && button.getAlpha() == 1f);
        button.performClick();
    }

    private static void stroke(View view) {
        // All three events share down time t and step 10 ms apart, dragging from (20,20) through
        // (60,40) to (100,80) with no meta state. The test expects the drawer to record this as
        // one stroke that can be undone.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 80, 0));
    }

    /**
     * Builds a gradient with blue fixed at 0: red grows with x in bits 16–23 and green grows with
     * y in bits 8–15. For width 32 at x = 16, red is 16*255/32 = 127. Different sizes therefore
     * encode to different bytes, which the checksum case in MediaTransferErrorsTest relies on.
     */
    static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        // Missing parent folders are created first, because the camera's output path and the
        // public Pictures folder may not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg(width, height));
        out.close();
    }
}
