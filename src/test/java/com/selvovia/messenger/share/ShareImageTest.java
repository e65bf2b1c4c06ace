/*
 * Follows an image shared from another app to the contact the user picks. An ACTION_SEND intent
 * reaches LoginActivity, which, with the stored account logged in, starts ShareActivity; that
 * screen opens the contact picker. Picking the friend's row returns the picker result to
 * ShareActivity. The test then waits until the peer has both an image message and an upload
 * notice, checks the sender and the expiry, and downloads the stored object named by the packet
 * id. It decrypts the object and compares it with the original JPEG bytes. Robolectric records
 * started activities without launching them, so nextStarted waits for each intent and the test
 * builds the next screen itself. A second test cancels the pick and expects the share screen to
 * finish without a dialog.
 */
package com.selvovia.messenger.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Friends;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.ui.activities.ShareActivity;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.misc.ConstantsHelper;
import com.selvovia.messenger.utils.misc.Helper;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

/** An image shared from another app is sent to the contact the user picks. */
@RunWith(RobolectricTestRunner.class)
public class ShareImageTest {
    /**
     * Set only by the send test; in the cancel test it stays null when closeSession receives it.
     */
    private Peer peer;

    @After
    public void tearDown() {
        AppTestSupport.closeSession(peer);
    }

    /**
     * Peeks while waiting so that polling does not consume the intent, then takes it so that the
     * next call only sees intents started later.
     */
    private static Intent nextStarted(final Activity from, String what) {
        AppTestSupport.idleUntil(what, 15000, () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Returns the position of the first VCard row whose short JID equals user, skipping rows of
     * other types, or -1 when the contact is not listed yet.
     */
    private static int rowOf(ListView list, String user) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof VCard && user.equals(Helper.getShortJid(((VCard) item).getJabberId()))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void sharedImageIsSentToThePickedContact() throws Exception {
        String me = AppTestSupport.uniqueName("sh");
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
        peer = Peer.registered(AppTestSupport.uniqueName("sp"));
        Friends.make(peer);

        // A 32 by 24 image with one green pixel, encoded once as JPEG; these exact bytes are later
        // compared with the decrypted download.
        BufferedImage picture = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(5, 5, 0x00ff00);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", jpeg);
        File shared = new File(AnsaApplication.getInstance().getExternalCacheDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(shared)) {
            out.write(jpeg.toByteArray());
        }

        // Another app sends the image to the launcher; the stored account is logged in.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        // setup runs the launcher's lifecycle; the forward to ShareActivity is then awaited rather
        // than assumed to be immediate.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, send).setup().get();
        Intent toShare = nextStarted(login, "share screen");
        assertEquals(ShareActivity.class.getName(), toShare.getComponent().getClassName());

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, toShare).setup().get();
        Intent pick = nextStarted(share, "contact picker");
        assertEquals(ManagerActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<ManagerActivity> picker = Robolectric.buildActivity(ManagerActivity.class, pick).setup();
        final ListView list = (ListView) picker.get().findViewById(R.id.contacts_list);
        // The contact rows are filled in asynchronously, so the test polls until the peer's row
        // appears.
        AppTestSupport.idleUntil("peer listed", 15000, () -> rowOf(list, peer.user) >= 0);
        int row = rowOf(list, peer.user);
        // A ListView's children are only its visible rows, so the child index is the row position
        // minus the first visible position.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        // The picker's result code and intent are replayed to the share screen under the pick
        // intent, as the system would return them.
        shadowOf(share).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());

        // Waits up to 60 s, because the peer must receive both the image message and the separate
        // upload notice.
        AppTestSupport.idleUntil("peer gets the image and its upload notice", 60000, () -> {
            Message image = peer.lastMessage("image_message");
            return image != null && peer.lastMessage("media_uploaded") != null;
        });
        Message image = peer.lastMessage("image_message");
        assertEquals(me, Helper.getShortJid(image.getFrom()));
        // Friends start off the record with the default timer, and the shared image keeps it.
        assertEquals(ConstantsHelper.getGroupOffTheRecordDuration(ConstantsHelper.GROUP_OFF_THE_RECORD_DEFAULT),
                image.getExpire());
        // The stored object is named by the image message's packet id inside the images bucket.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8081/ansaimagesbucket-your-access-key-id/"
                + image.getPacketID()).openConnection();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                stored.write(buf, 0, n);
            }
            // The stored bytes are read fully and then decrypted, so plain holds the bytes that
            // were originally shared.
            EncryptionHelper.decryptStream(null, new ByteArrayInputStream(stored.toByteArray()), plain);
        }
        // Byte-for-byte equality shows that the shared JPEG arrived exactly as it was written,
        // without being re-encoded.
        assertArrayEquals(jpeg.toByteArray(), plain.toByteArray());
    }

    @Test
    public void cancelledPickSendsNothing() {
        String me = AppTestSupport.uniqueName("sh");
        AppTestSupport.registerAndLogin(me, "secret12", me + "@mail.example");
        // No file is written for x.jpg; the pick is cancelled before anything is sent.
        Intent toShare = new Intent(AnsaApplication.getInstance(), ShareActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(AnsaApplication.getInstance().getExternalCacheDir(), "x.jpg")));
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, toShare).setup().get();
        Intent pick = nextStarted(share, "contact picker");
        // A cancelled pick carries no data intent.
        shadowOf(share).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(share.isFinishing());
        // The cancel must end the share screen without showing any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
