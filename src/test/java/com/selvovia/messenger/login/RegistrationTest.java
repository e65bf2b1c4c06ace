/*
 * Tests creating an account from the registration screen. Before each test, setUp clears stored
 * credentials and opens the registration fragment through Screens. The tests then type into fields
 * and tap done. Local field checks must show their hint at once with no connection, while the
 * server's refusals arrive later and are polled for. pickAvatarThroughCrop drives the gallery pick
 * and the crop screen. The await helpers poll the availability icon, the error hint and the
 * connection's teardown.
 */
package com.selvovia.messenger.login;

import static com.selvovia.messenger.login.Screens.awaitDialog;
import static com.selvovia.messenger.login.Screens.awaitStarted;
import static com.selvovia.messenger.login.Screens.tapMenu;
import static com.selvovia.messenger.login.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.AppTestSupport;
import com.selvovia.messenger.Peer;
import com.selvovia.messenger.R;
import com.selvovia.messenger.ui.activities.ChangePhoneActivity;
import com.selvovia.messenger.ui.activities.LoginActivity;
import com.selvovia.messenger.ui.activities.MainActivity;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.ui.fragments.RegistrationFragment;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.xmpp.XmppConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Create an account from the registration screen; its field checks and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private LoginActivity activity;

    @Before
    public void setUp() {
        // With no stored account, LoginActivity stays on its screens instead of logging in.
        AnsaApplication.getSecurePreferences().edit().remove("user").remove("password").commit();
        activity = Screens.open(R.id.btn_create_account, RegistrationFragment.class);
    }

    @After
    public void tearDown() {
        AppTestSupport.closeSession();
    }

    @Test
    public void registerWithAvatarThenPhoneCheck() throws Exception {
        final String user = AppTestSupport.uniqueName("reg");
        // The avatar is picked first, so the registration that follows has one to send.
        pickAvatarThroughCrop();
        type(activity, R.id.et_username, user);
        // Waits for the name check to show the done icon before filling in the other fields.
        awaitAvailabilityIcon(R.drawable.done);
        type(activity, R.id.et_email, user + "@mail.example");
        type(activity, R.id.et_password, "secret12");
        tapMenu(activity, R.id.menu_item_done);

        Intent main = awaitStarted(activity, MainActivity.class);
        assertEquals(user, AnsaApplication.getSecurePreferences().getString("user", null));
        assertEquals("secret12", AnsaApplication.getSecurePreferences().getString("password", null));
        assertTrue(XmppConnector.getConnection().getUser().startsWith(user + "@"));
        // The local API server must answer 200 for the new user's avatar.
        assertEquals(200, AppTestSupport.httpStatus("http://127.0.0.1:8080/api/getAvatar/" + user));
        // the avatar goes to the bucket its readers (profile, profile dialog) load it from
        final String avatarUrl = "http://127.0.0.1:8081/your-s3-bucket/" + EncryptionHelper.getMd5Checksum(user);
        // The S3 key is the md5 of the user name. The upload finishes in the background, so it is
        // polled.
        AppTestSupport.idleUntil("avatar on S3", 15000, () -> AppTestSupport.httpStatus(avatarUrl) == 200);

        // The new account has no phone yet: the main screen offers the phone check.
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        AlertDialog offer = awaitDialog(mainActivity.getString(R.string.phone_verification_dialog_message));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStarted(mainActivity, ChangePhoneActivity.class);
    }

    @Test
    public void fieldChecksStopBeforeTheServer() {
        type(activity, R.id.et_email, "someone@mail.example");
        type(activity, R.id.et_password, "secret12");
        // Email and password are valid here, so each check below fails on one field alone; the
        // name check marks "1ab" with the cross icon.
        type(activity, R.id.et_username, "1ab");
        awaitAvailabilityIcon(R.drawable.cross);

        type(activity, R.id.et_username, "ab");
        // "ab" has 2 characters, below the 3 to 32 range formatted into the message.
        tapDoneExpecting(activity.getString(R.string.error_wrong_login_length, 3, 32));
        type(activity, R.id.et_username, "ab cd");
        tapDoneExpecting(activity.getString(R.string.error_wrong_login_pattern));
        type(activity, R.id.et_username, "abcd");
        // An address with no dot after the @ is refused.
        type(activity, R.id.et_email, "someone@mail");
        tapDoneExpecting(activity.getString(R.string.error_wrong_email));
        type(activity, R.id.et_email, "someone@mail.example");
        type(activity, R.id.et_password, "12345");
        // Five characters is below the 6 to 32 password range.
        tapDoneExpecting(activity.getString(R.string.error_wrong_password_length, 6, 32));
        // No connection exists, so no check reached the server.
        assertEquals(null, XmppConnector.getConnection());
    }

    @Test
    public void usedEmailAndTakenUsernameShowTheirErrors() throws Exception {
        String taken = AppTestSupport.uniqueName("taken");
        Peer.registered(taken).close();

        type(activity, R.id.et_username, AppTestSupport.uniqueName("fresh"));
        type(activity, R.id.et_email, taken + "@mail.example");
        type(activity, R.id.et_password, "secret12");
        tapMenu(activity, R.id.menu_item_done);
        // The server refuses the used address, and the e-mail field is emptied.
        awaitErrorHint(activity.getString(R.string.error_email_already_used));
        assertEquals("", text(R.id.et_email));
        // The refused attempt's connection must close before the next try, or that try would reuse
        // it.
        awaitClosedConnection();

        type(activity, R.id.et_username, taken);
        // The cross icon does not block submission; the server's refusal is what the test waits
        // for.
        awaitAvailabilityIcon(R.drawable.cross);
        type(activity, R.id.et_email, AppTestSupport.uniqueName("other") + "@mail.example");
        tapMenu(activity, R.id.menu_item_done);
        awaitErrorHint(activity.getString(R.string.error_user_already_exists));
        assertEquals("", text(R.id.et_username));
        // Neither refusal stores a password.
        assertEquals(null, AnsaApplication.getSecurePreferences().getString("password", null));
    }

    /** Gallery pick of a picture, then the crop screen's save; the cropped picture becomes the avatar. */
    private void pickAvatarThroughCrop() throws Exception {
        // A 400x300 picture, not square, so the crop step has something to change.
        File picture = new File(activity.getCacheDir(), "gallery.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        activity.findViewById(R.id.tv_select_avatar).performClick();
        // Item 1 of the chooser dialog is the gallery pick, answered here with a plain file path
        // as the result data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picture.getAbsolutePath())));

        // The crop screen is a ManagerActivity, built by hand from the captured intent.
        Intent cropIntent = awaitStarted(activity, ManagerActivity.class);
        final ManagerActivity crop = Robolectric.buildActivity(ManagerActivity.class, cropIntent).setup().get();
        // The save button appears only after the crop screen finishes setting up.
        AppTestSupport.idleUntil("crop screen", 5000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return crop.findViewById(R.id.btnSave) != null;
            }
        });
        crop.findViewById(R.id.btnSave).performClick();
        AppTestSupport.idleUntil("crop saved", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return crop.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // an avatar is cropped square, so it is not squeezed when scaled to its size
        BitmapFactory.Options saved = new BitmapFactory.Options();
        saved.inJustDecodeBounds = true;
        // The output path comes from the image_save_key extra, and only the bounds are decoded.
        BitmapFactory.decodeFile(cropIntent.getStringExtra("image_save_key"), saved);
        assertEquals(saved.outWidth, saved.outHeight);

        final ImageView avatar = (ImageView) activity.findViewById(R.id.iv_register_avatar);
        // Keeps the placeholder so the wait can detect by identity when another drawable replaces
        // it.
        final Object placeholder = avatar.getDrawable();
        // Hands the crop screen's result code and intent back to the registration screen as its
        // activity result.
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        AppTestSupport.idleUntil("avatar shown", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return avatar.getDrawable() != placeholder;
            }
        });
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Local checks must show the hint right away, so it is asserted without waiting.
     */
    private void tapDoneExpecting(String error) {
        tapMenu(activity, R.id.menu_item_done);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_hint).getVisibility());
        assertEquals(error, text(R.id.error_hint));
    }

    private void awaitErrorHint(final String error) {
        // Server refusals come back asynchronously, so both visibility and text are polled for up
        // to 15 seconds.
        AppTestSupport.idleUntil("error: " + error, 15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.error_hint).getVisibility() == View.VISIBLE && error.equals(text(R.id.error_hint));
            }
        });
    }

    /**
     * A refused registration closes its connection in the background; the user's next attempt
     * comes after that and gets a new connection (not the one still being torn down).
     */
    private void awaitClosedConnection() {
        AppTestSupport.idleUntil("connection closed", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return XmppConnector.getConnection() == null;
            }
        });
        // Closing the session after the wait leaves nothing open for the next attempt.
        AppTestSupport.closeSession();
    }

    private void awaitAvailabilityIcon(final int drawable) {
        final ImageView icon = (ImageView) activity.findViewById(R.id.is_user_exist);
        AppTestSupport.idleUntil("availability icon", 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The icon must be visible and drawn from the expected resource id; the done icon
                // means free and the cross means refused.
                return icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null
                        && shadowOf(icon.getDrawable()).getCreatedFromResId() == drawable;
            }
        });
    }
}
