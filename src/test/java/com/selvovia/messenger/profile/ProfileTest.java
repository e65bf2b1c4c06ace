/*
 * Drives the own profile screen end to end. A tap on the avatar or on the background opens a
 * choice dialog, and clickItem picks its second row. The test then answers the gallery request
 * with a JPEG that picture writes into the cache dir. On the avatar path the crop intent is fed to
 * a ManagerActivity the test builds itself, and the crop result is replayed to the profile. The
 * test then waits until the avatar is served by the API, stored in the S3 bucket under the MD5 of
 * the user name, and carried in the server vCard with a matching CHECKSUM. On the background path
 * it waits for the upload under "bg_" plus that MD5, a local copy and a drawable on the view.
 */
package com.selvovia.messenger.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.ui.activities.ProfileActivity;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.misc.StorageHelper;

import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/** The own profile — name header, avatar (gallery, crop, S3 and vCard), background image. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Collects every activity this test opens so that tearDown can close them through
     * AppTestSupport.closeSession.
     */
    private final OpenedScreens screens = new OpenedScreens();

    @After
    public void tearDown() {
        AppTestSupport.closeSession(screens);
    }

    @Test
    public void avatarFromGalleryIsCroppedAndPublished() throws Exception {
        final String user = AppTestSupport.uniqueName("prof");
        AppTestSupport.registerAndLogin(user, "secret1", user + "@mail.example");
        final ProfileActivity profile = screens.open(ProfileActivity.class);
        // The header shows the logged-in user name as soon as the screen is set up.
        assertEquals(user, ((TextView) profile.findViewById(R.id.username)).getText().toString());

        // avatar → "load from library" → the gallery answers with a picture file
        profile.findViewById(R.id.user_settings_avatar).performClick();
        // Index 1 is the second row of the dialog that the avatar click just opened.
        clickItem(1);
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(profile).getNextStartedActivityForResult();
        // The avatar gallery pick uses request code 2 and the background pick uses 4, so this
        // assert checks which result handler the answer will reach.
        assertEquals(2, pick.requestCode);
        // The returned data is a bare file path parsed as a Uri, not a content Uri, pointing at
        // the JPEG just written to the cache dir.
        Shadows.shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(picture(profile, "pick.jpg").getAbsolutePath())));

        // the crop screen opens; saving the crop returns to the profile
        final ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        // The crop request is started only after the gallery result is handled, so the test polls
        // for it. The one-element array lets the anonymous Callable pass the intent out, because a
        // captured local must be final.
        AppTestSupport.idleUntil("crop screen", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                crop[0] = Shadows.shadowOf(profile).getNextStartedActivityForResult();
                return crop[0] != null;
            }
        });
        // Robolectric records started activities but does not launch them, so the test builds the
        // crop screen itself from the recorded intent.
        final ManagerActivity cropper = screens.open(ManagerActivity.class, crop[0].intent);
        cropper.findViewById(R.id.btnSave).performClick();
        AppTestSupport.idleUntil("crop saved", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cropper.isFinishing();
            }
        });
        // Saving must end with RESULT_OK. That code and the result intent are then replayed to the
        // profile under the crop request, as the system would deliver them.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(cropper).getResultCode());
        Shadows.shadowOf(profile).receiveResult(crop[0].intent, Activity.RESULT_OK, Shadows.shadowOf(cropper).getResultIntent());

        // the avatar reaches S3 under md5(user) and the vCard on the server
        final String key = EncryptionHelper.getMd5Checksum(user);
        // Waits up to 20 s for the API endpoint to serve the avatar; the S3 object and the vCard
        // are checked only after this succeeds.
        AppTestSupport.idleUntil("avatar in the vCard", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AppTestSupport.httpStatus("http://127.0.0.1:8080/api/getAvatar/" + user) == 200;
            }
        });
        // The S3 object key is the MD5 of the user name, computed above with the same helper the
        // app uses.
        assertEquals(200, AppTestSupport.httpStatus("http://127.0.0.1:8081/your-s3-bucket/" + key));
        VCard card = AppTestSupport.serverVCard(user);
        assertNotNull(card.getAvatar());
        // The vCard's CHECKSUM field must equal the SHA-1 of the avatar bytes that the vCard
        // itself holds.
        assertEquals(EncryptionHelper.getSha1Checksum(card.getAvatar()), card.getField("CHECKSUM"));
    }

    @Test
    public void backgroundFromGalleryIsStoredAndUploaded() throws Exception {
        final String user = AppTestSupport.uniqueName("bg");
        AppTestSupport.registerAndLogin(user, "secret1", user + "@mail.example");
        final ProfileActivity profile = screens.open(ProfileActivity.class);

        profile.findViewById(R.id.avatar_background).performClick();
        clickItem(1);
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(profile).getNextStartedActivityForResult();
        // Request code 4 routes the answer to the background handler rather than the avatar one.
        assertEquals(4, pick.requestCode);
        Shadows.shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(picture(profile, "bg.jpg").getAbsolutePath())));

        // Background keys are the avatar key with a "bg_" prefix, so the two uploads of one user
        // never share a key.
        final String key = "bg_" + EncryptionHelper.getMd5Checksum(user);
        AppTestSupport.idleUntil("background on S3", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return AppTestSupport.httpStatus("http://127.0.0.1:8081/your-s3-bucket/" + key) == 200;
            }
        });
        // After the upload, the same key also names a local copy in the backgrounds directory.
        assertTrue(new File(StorageHelper.getBackgroundsDir(), key).exists());
        // The image reaches the view after the upload, so the test polls until the ImageView has a
        // drawable.
        AppTestSupport.idleUntil("background shown", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) profile.findViewById(R.id.avatar_background)).getDrawable() != null;
            }
        });
    }

    /**
     * Clicks row position of the most recently shown AlertDialog, passing no view and using the
     * position as the id, so it must be called right after the click that opens the dialog.
     */
    private static void clickItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(null, position, position);
    }

    /**
     * Writes a 400 by 300 solid-colour bitmap as a JPEG at quality 90 into the activity's cache
     * dir and returns the file. The stream is closed in finally even if compress throws.
     */
    private static File picture(Activity activity, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 90));
        File file = new File(activity.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // The name passed in keeps the avatar file and the background file apart within one
            // cache dir.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }
}
