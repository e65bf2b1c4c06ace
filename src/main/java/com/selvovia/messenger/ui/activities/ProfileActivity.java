/*
 * Shows the current user's profile header (short JID, round avatar and a 4:3 background image)
 * above a settings fragment, and lets the user replace the avatar or the background from the
 * camera or the gallery. Every activity result goes to the fragment, then to this class's own
 * background handling, then to UploadPhotoDialog, which gets this activity as its ILoadListener;
 * done() receives the chosen avatar bitmap. done() scales and saves it and queues an S3 upload,
 * and the upload listener then sends the avatar file over the XMPP connection. In portrait,
 * scrolling collapses and fades the header using heightDiff and TEXT_SIZE_MIN, both set in
 * onCreate, which must run before any scroll or result callback.
 */
package com.selvovia.messenger.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;
import com.selvovia.messenger.interfaces.ILoadListener;
import com.selvovia.messenger.network.amazon.AmazonDownloader;
import com.selvovia.messenger.network.amazon.AmazonHelper;
import com.selvovia.messenger.network.amazon.AmazonUploader;
import com.selvovia.messenger.receivers.NetworkChangeReceiver;
import com.selvovia.messenger.ui.dialogs.ProfileDialog;
import com.selvovia.messenger.ui.dialogs.UploadPhotoDialog;
import com.selvovia.messenger.ui.fragments.SettingsFragment;
import com.selvovia.messenger.ui.widgets.AspectImageView;
import com.selvovia.messenger.ui.widgets.LetterImageView;
import com.selvovia.messenger.ui.widgets.ObservableScrollView;
import com.selvovia.messenger.utils.encryption.EncryptionHelper;
import com.selvovia.messenger.utils.misc.AnsaService;
import com.selvovia.messenger.utils.misc.Helper;
import com.selvovia.messenger.utils.misc.ImageUtils;
import com.selvovia.messenger.utils.misc.StorageHelper;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;
import com.selvovia.messenger.xmpp.XmppConnection;
import com.selvovia.messenger.xmpp.XmppConnectionListener;
import com.selvovia.messenger.xmpp.XmppConnector;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import me.grantland.widget.AutofitTextView;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Implements ILoadListener so UploadPhotoDialog can hand back the avatar bitmap through done(),
 * and IOnScrollChanged so the header can collapse as the content scrolls.
 */
public class ProfileActivity extends BaseActivity implements ILoadListener, ObservableScrollView.IOnScrollChanged {

    /**
     * Largest side in pixels of the saved avatar, also passed to UploadPhotoDialog as the crop
     * size. It is static, so the 100 default holds only until the first onCreate replaces it with
     * the profile_avatar_size dimension, and the value is shared by every instance.
     */
    private static int CROP_AVATAR_WIDTH = 100;
    /**
     * Short JID of the displayed user, set by updateSettingsScreen. It supplies the avatar letter
     * and the name of the "<shortJid>.png" avatar cache file that done() deletes and rewrites.
     */
    private String shortJid;

    /**
     * Pixels the header can move up before it is fully collapsed: the expanded height minus the
     * default action bar height. It stays 0 when the layout has no background view.
     */
    private int heightDiff;

    /**
     * Height of the expanded header, derived in onCreate from the display width and the
     * background's aspect ratio.
     */
    private int toolbarHeight;

    private ProgressBar pBar;
    private LetterImageView avatar;
    private AspectImageView background;
    private AutofitTextView username;
    private View container;

    /**
     * Read once in onCreate. Portrait alone enables the photo click listeners, the transparent
     * toolbar and the scroll collapse; landscape shows the name in the action bar title instead.
     */
    private int orientation;
    /**
     * Smallest sp size the username can shrink to while collapsing; onCreate sets it to 16 in
     * landscape or 20 in portrait, but only when a background view exists.
     */
    private static int TEXT_SIZE_MIN = 18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_settings);

        orientation = getResources().getConfiguration().orientation;

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        username = (AutofitTextView) findViewById(R.id.username);
        background = (AspectImageView) findViewById(R.id.avatar_background);
        pBar = (ProgressBar) findViewById(R.id.progress_bar);
        avatar = (LetterImageView) findViewById(R.id.user_settings_avatar);
        container = findViewById(R.id.header_container);

        if (background != null) {
            // A 4:3 aspect makes the header height three quarters of its width; toolbarHeight
            // below relies on these two values.
            background.setAspect(4, 3);
        }

        // Must be set before any activity result reaches done() or UploadPhotoDialog, since both
        // scale to this size.
        CROP_AVATAR_WIDTH = getResources().getDimensionPixelSize(R.dimen.profile_avatar_size);

        // Fills the name and avatar before the click listeners are attached.
        updateSettingsScreen(AnsaApplication.getCurrentUser());

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The avatar is uploaded right after it is chosen, so the choices are not
                    // offered at all without a usable connection.
                    if (!XmppConnector.canUseConnection()) {
                        ThreadSafeHelper.broadcastToast(R.string.error_no_internet,
                                Toast.LENGTH_SHORT);
                        return;
                    }

                    // Item indexes map onto the switch below: 0 camera, 1 gallery, 2
                    // ProfileDialog. Passing false selects the avatar request codes 1 and 2.
                    CharSequence[] items = {getString(R.string.take_photo), getString(R.string.load_from_library),
                            getString(R.string.load_from_qr)};
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(ProfileActivity.this);
                    builder.setTitle(getResources().getString(R.string.add_photo));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    startImageCapture(false);
                                    break;
                                case 1:
                                    startImagePick(false);
                                    break;
                                case 2:
                                    ProfileDialog.showDialog(ProfileActivity.this, AnsaApplication.getCurrentUser(),
                                            INVITE_DIALOG_HELPER);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });

            // The background dialog has no connection check and offers only camera and gallery;
            // passing true selects the background request codes 3 and 4.
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CharSequence[] items = {getString(R.string.take_photo), getString(R.string.load_from_library)};
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(ProfileActivity.this);
                    builder.setTitle(R.string.select_action);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    startImageCapture(true);
                                    break;
                                case 1:
                                    startImagePick(true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });
        }

        // обновляем данные на экране
        updateSettingsScreen(AnsaApplication.getCurrentUser());

        // Removing before adding under this activity's hash code keeps a repeated onCreate from
        // registering the same progress listener twice.
        AmazonUploader.removeListener(this.hashCode(), progressListener);
        AmazonUploader.addListener(this.hashCode(), progressListener);

        if (background != null) {
            Point displaySize = Helper.getDisplaySize(this);
            int toolbarDefHeight = getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);

            // Example: on a 1080 px wide display with the 4:3 aspect, toolbarHeight = 1080 * 3 / 4
            // = 810.
            toolbarHeight = (int) (1.0f * displaySize.x * background.getAspectY() / background.getAspectX());

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                TEXT_SIZE_MIN = 16;
            } else {
                TEXT_SIZE_MIN = 20;
            }

            // Continuing the example with a 168 px default action bar, heightDiff = 810 - 168 =
            // 642 px of collapsible header.
            heightDiff = toolbarHeight - toolbarDefHeight;
        }

        // On recreation the FragmentManager restores the "Profile" fragment itself, so adding it
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.settings_container,
                    new SettingsFragment(), "Profile").commit();
        }
    }


    @Override
    public boolean addMarginToNotification() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // In portrait the toolbar background is fully transparent while the activity is visible so
        // the header image shows through; onStop sets it back to opaque.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getToolbar().getBackground().setAlpha(0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            getToolbar().getBackground().setAlpha(255);
        }
    }

    /**
     * Upload progress may arrive on any thread, so the visibility change is posted to the UI
     * thread. The bar shows only for values strictly between 0 and 100: 0 and 100 hide it, 42.5
     * shows it.
     */
    AmazonHelper.IProgressListener progressListener = new AmazonHelper.IProgressListener() {
        @Override
        public void onProgressChanged(final double value) {
            ThreadSafeHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (value >= 100.0d || value <= 0.0d) {
                        pBar.setVisibility(View.GONE);
                    } else {
                        pBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    /**
     * Passed to the XMPP avatar upload: success hides the progress bar and has the application
     * refresh the user's avatar; an error shows a toast and hides the bar.
     */
    private final XmppConnectionListener uploadAvatarListener = new XmppConnectionListener() {

        @Override
        public void onUploadAvatar() {
            pBar.setVisibility(View.GONE);
            AnsaApplication.getInstance().updateUserAvatar();
        }

        @Override
        public void onError(Exception e) {
            ThreadSafeHelper.broadcastToast(R.string.profile_upload_not_done, Toast.LENGTH_SHORT);
            pBar.setVisibility(View.GONE);
        }

    };

    /**
     * завершает выход и открывает экран входа
     */
    private void logout() {
        // Closes the dialog opened by the logout menu item, tells the service's clients with
        // message 666 and no payload, then starts the login screen and finishes this activity.
        hideProgressDialog();

        AnsaService.notifyClients(666, null);

        Intent intent = LoginActivity.getStartIntent(ProfileActivity.this);
        startActivity(intent);
        finish();
    }

    /**
     * Request code 4 marks a background pick and 2 an avatar pick; onActivityResult and
     * UploadPhotoDialog tell the results apart by these codes. If no activity resolves the intent
     * directly, a chooser titled with the error string is launched with the same code.
     */
    private void startImagePick(boolean isBackground) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        int code = (isBackground) ? 4 : 2;
        if (getPackageManager() != null
                && intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, code);
        } else {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.error)), code);
        }
    }

    private void startImageCapture(boolean isBackground) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes into the temp file image_send.jpg given as EXTRA_OUTPUT. Deleting it
        // first keeps the file.exists() check for code 3 from picking up an image left by an
        // earlier capture. Codes: 3 for the background, 1 for the avatar.
        File localFile = StorageHelper.getTempFile("image_send.jpg");
        if (localFile.exists()) {
            localFile.delete();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(localFile));
        int code = (isBackground) ? 3 : 1;
        if (getPackageManager() != null
                && intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, code);
        } else {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.error)), code);
        }
    }

    /**
     * Normalizes the VCard through Helper.checkIfVCardCorrect before reading its JID, stores the
     * short JID, shows it in the header (portrait) or the action bar title (landscape), then loads
     * the avatar and background.
     */
    private void updateSettingsScreen(VCard user) {
        user = Helper.checkIfVCardCorrect(user);

        shortJid = Helper.getShortJid(user.getJabberId());

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            username.setText(shortJid);
        } else {
            getSupportActionBar().setTitle(shortJid);
        }

        setAvatar(user);
    }

    private void setAvatar(VCard user) {
        // An empty shortJid is rejected here because substring(0, 1) below would throw on it.
        if (user == null || avatar == null || TextUtils.isEmpty(shortJid)) {
            return;
        }

        // The first letter, upper-cased, is the placeholder: "alice" gives 'A'.
        avatar.setLetter(shortJid.substring(0, 1).toUpperCase().charAt(0));


        // Two cache names exist for the avatar: the MD5 of the short JID, which done() copies the
        // cropped file into, and "<shortJid>.png", which done() saves the scaled bitmap to.
        String shortJidMD5 = EncryptionHelper.getMd5Checksum(shortJid);

        File localFile = new File(StorageHelper.getAvatarsDir(), shortJidMD5);
        File avatarFile = new File(StorageHelper.getAvatarsDir(),
                Helper.getShortJid(user.getJabberId()) + ".png");

        Bitmap bitmap = null;

        if (localFile.exists()) {
            try {
                bitmap = ImageUtils.decodeFromFile(this, avatarFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (avatar == null && avatarFile.exists()) {
            try {
                bitmap = ImageUtils.decodeFromFile(this, avatarFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // A cached bitmap is shown rounded at once. Otherwise the image loader fetches it from the
        // avatar API URL with a rounded displayer, and resetViewBeforeLoading(false) keeps the
        // letter placeholder visible until the image arrives.
        if (bitmap != null) {
            avatar.setImageBitmap(ImageUtils.rounded(bitmap, 0));
        } else {
            DisplayImageOptions options = AnsaApplication.getImageLoaderAvatarDisplayOptionsBuilder(true, true, true)
                    .resetViewBeforeLoading(false).displayer(new RoundedBitmapDisplayer()).build();

            ImageLoader imageLoader = AnsaApplication.getImageLoader(1);
            // создаем URL аватара

            String url = Helper.getAvatarApi(Helper.getShortJid(user.getJabberId()));
            imageLoader.displayImage(url, avatar, options);
        }


        // загружем бакграунд
        String filename = "bg_" + EncryptionHelper.getMd5Checksum(Helper.getShortJid(Helper.getCurrentUserJid()));

        File file = new File(StorageHelper.getBackgroundsDir(), filename);

        // A cached file is decoded off the main thread. Otherwise it is downloaded into the same
        // file and shown on completion; download errors are ignored, leaving the background as it
        // was.
        if (file.exists()) {
            new ImageDisplayer(background).executeEx(file);
        } else {
            AmazonDownloader.add("your-s3-bucket", filename, file, new AmazonDownloader.IDownloadListener() {
                @Override
                public void onCompleted(File file) {
                    new ImageDisplayer(background).executeEx(file);
                }

                @Override
                public void onError(AmazonDownloader.Reason reason) {

                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings fragment gets the result first, and super only when no fragment is present;
        // this activity then handles its own codes, and UploadPhotoDialog sees every result at the
        // end.
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.settings_container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // A cancelled request 5 carrying "prev_request_code" restarts the avatar source it came
        // from: 1 reopens the camera, 2 the gallery. Any other value does nothing.
        if (requestCode == 5 && resultCode == RESULT_CANCELED
                && data != null) {
            int prevCode = data.getIntExtra("prev_request_code", -1);
            if (prevCode == 1) {
                startImageCapture(false);
            } else if (prevCode == 2) {
                startImagePick(false);
            }
        } else if (requestCode == 3 || requestCode == 4) {
            File file = null;
            if (resultCode == RESULT_OK) {
                if (requestCode == 4) {
                    Uri selectedImageUri = data.getData();
                    if (selectedImageUri == null) {
                        return;
                    }
                    // Images that exist only at an http(s) URI cannot be opened as a local file,
                    // so the user is asked to download them first.
                    if (selectedImageUri.getScheme() != null && selectedImageUri.getScheme().startsWith("http")) {
                        ThreadSafeHelper.broadcastToast(
                                "Selected image available only in web. Please download image to device before using it.",
                                Toast.LENGTH_SHORT);
                        return;
                    }
                    String selectedImagePath;
                    File selectedFile = new File(selectedImageUri.toString());
                    if (selectedFile.exists()) {
                        selectedImagePath = selectedImageUri.toString();
                    } else {
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(selectedImageUri,
                                filePathColumn, null, null, null);
                        if (cursor == null) {
                            return;
                        }
                        try {
                            // An empty cursor or a missing DATA column ends the handling silently;
                            // the finally block closes the cursor on both the return and the
                            // normal path.
                            if (!cursor.moveToFirst() || cursor.getColumnIndex(filePathColumn[0]) < 0) {
                                return;
                            }
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            selectedImagePath = cursor.getString(columnIndex);
                        } finally {
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                    file = new File(selectedImagePath);
                } else {
                    // For the camera the image is read from the temp file that startImageCapture
                    // passed as EXTRA_OUTPUT.
                    file = StorageHelper.getTempFile("image_send.jpg");
                }
                if (file.exists()) {
                    // The image is copied into the backgrounds directory under the key setAvatar
                    // reads, so the new background is cached locally as well as uploaded.
                    final String filename = "bg_" + EncryptionHelper.getMd5Checksum(Helper.getShortJid(Helper.getCurrentUserJid()));
                    final File target = new File(StorageHelper.getBackgroundsDir(), filename);
                    final File source = file;

                    // The copy and the upload queueing run off the main thread; onPostExecute then
                    // decodes the copied target with another ImageDisplayer, not the source file.
                    AsyncTaskEx<Void, Void, Void> task = new AsyncTaskEx<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... meh) {
                            Helper.copyFiles(source, target);
                            AmazonUploader.add("your-s3-bucket", filename, target, null, 0, null);

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            new ImageDisplayer(background).executeEx(target);
                        }
                    };
                    task.executeEx();
                }
            }
        }
        // Called for every request code, including the ones handled above, so UploadPhotoDialog
        // picks out the results it handles; this activity serves both as the context and as the
        // ILoadListener that receives done().
        UploadPhotoDialog.onActivityResult(requestCode, resultCode, data, CROP_AVATAR_WIDTH, ProfileActivity.this, ProfileActivity.this);
    }

    @Override
    public void done(Object obj) {
        if (!NetworkChangeReceiver.isConnected(ProfileActivity.this)) {
            ThreadSafeHelper.broadcastToast(R.string.error_no_internet,
                    Toast.LENGTH_SHORT);
            return;
        }
        File avatarOldFile = new File(StorageHelper.getAvatarsDir(), shortJid + ".png");
        if (avatarOldFile.exists()) {
            avatarOldFile.delete();
        }

        Bitmap bitmap = (Bitmap) obj;
        if (bitmap != null) {

            // Scales so the longer side equals CROP_AVATAR_WIDTH and keeps the aspect. With 300:
            // 600x400 takes the width branch, ratio 0.5, 300x200; 400x800 takes the height branch,
            // ratio 0.375, 150x300; a square 600x600 takes the height branch and becomes 300x300.
            if (bitmap.getWidth() > CROP_AVATAR_WIDTH || bitmap.getHeight() > CROP_AVATAR_WIDTH) {
                int max = Math.max(bitmap.getHeight(), bitmap.getWidth());

                int targetWidth = CROP_AVATAR_WIDTH;
                int targetHeight = CROP_AVATAR_WIDTH;

                if (max == bitmap.getHeight()) {
                    float aspectRatio = (float) CROP_AVATAR_WIDTH * 1.0f / bitmap.getHeight();
                    targetWidth = (int) (bitmap.getWidth() * aspectRatio);
                } else {
                    float aspectRatio = (float) CROP_AVATAR_WIDTH * 1.0f / bitmap.getWidth();
                    targetHeight = (int) (bitmap.getHeight() * aspectRatio);
                }

                Bitmap _bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                // createScaledBitmap can return the same instance; recycling only a different one
                // keeps the bitmap in use valid.
                if (_bitmap != bitmap) {
                    bitmap.recycle();
                }

                bitmap = _bitmap;
            }

            try {
                // A failed save is only logged; the avatar is still shown and uploaded.
                ImageUtils.saveToFile(bitmap, avatarOldFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // отображаем аватар с округленными уголками
            avatar.setImageBitmap(ImageUtils.rounded(bitmap, 0));

            // показываем progressIndicator
            pBar.setVisibility(View.VISIBLE);

            // загружаем изображение на сервер
            String md5 = EncryptionHelper.getMd5Checksum(Helper.getShortJid(Helper.getCurrentUserJid()));

            // The upload source is the cropped temp file, not the scaled bitmap. Copying it under
            // the MD5 name is what lets setAvatar's local check find it later. The upload is
            // registered under this activity's hash code, so progressListener receives its
            // progress.
            StorageHelper.copyFile(StorageHelper.getTempFile("image_send_cropped.jpg"), new File(StorageHelper.getAvatarsDir(), md5));
            AmazonUploader.add(
                    "your-s3-bucket", md5,
                    StorageHelper.getTempFile("image_send_cropped.jpg"),
                    new File(StorageHelper.getAvatarsDir(), md5), this.hashCode(), uploaderListener);
        }
    }

    /**
     * Runs after the S3 upload. If the current user's avatar file is missing or empty it stops;
     * otherwise it gets an XMPP connection asynchronously and uploads the file as the avatar. A
     * connection error skips the upload without any message.
     */
    AmazonUploader.IUploadListener uploaderListener = new AmazonUploader.IUploadListener() {
        @Override
        public void onCompleted() {

            AmazonUploader.removeListener(this.hashCode(), progressListener);

            final File avatarFile = new File(Helper.getCurrentUserAvatarUri());

            if (!avatarFile.exists() || avatarFile.length() <= 0) {
                return;
            }

            // загружаем на сервер
            XmppConnector.getConnection(new XmppConnector.IGetConnectionListener() {
                @Override
                public void onConnectionEstablished(XmppConnection connection, XMPPException e) {
                    if (e == null) {
                        // The connection callback thread is not known here, so the visibility
                        // change is posted through the view.
                        pBar.post(new Runnable() {
                            @Override
                            public void run() {
                                pBar.setVisibility(View.VISIBLE);
                            }
                        });
                        connection.uploadAvatar(avatarFile.getAbsolutePath(), uploadAvatarListener);
                    }
                }
            });
        }

        @Override
        public void onError(Exception e) {
            Log.e(SettingsFragment.class.getSimpleName(), "" + e.getMessage());
            // закрываем progressIndicator
            ThreadSafeHelper.broadcastToast(R.string.profile_upload_not_done, Toast.LENGTH_SHORT);
            // Hiding the bar must happen on the UI thread, unlike the toast, which
            // ThreadSafeHelper broadcasts itself.
            ThreadSafeHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pBar.setVisibility(View.GONE);
                }
            });
        }
    };


    /**
     * Decodes the first given file on a worker thread using the application context, so the task
     * keeps no reference to the activity, only to the target view. A missing file gives null, and
     * the view is then left unchanged.
     */
    public static class ImageDisplayer extends AsyncTaskEx<File, Void, Bitmap> {

        private ImageView imageView;

        public ImageDisplayer(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(File... files) {
            Bitmap bitmap = null;
            try {
                bitmap = ImageUtils.decodeFromFile(AnsaApplication.getInstance(), files[0]);
            } catch (FileNotFoundException e) {

            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result;
        switch (item.getItemId()) {
            // With a connected and authenticated XMPP connection the logout completes only in the
            // onLogout callback; otherwise logout() runs at once. In both cases the progress
            // dialog stays up until logout() hides it.
            case R.id.action_logout: {
                // показываем сообщене о логауте
                showProgressDialog(R.string.logout_notification);

                XmppConnection connection = XmppConnector.getConnection();

                if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
                    connection.logout(new XmppConnectionListener() {
                        @Override
                        public void onLogout() {
                            logout();
                        }
                    });
                } else {
                    logout();
                }

                result = true;
            }
            break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * t is the vertical scroll offset. With heightDiff 642, TEXT_SIZE_MIN 20 and t = 321:
     * transition -321, ratio 0.5, size 20 + (int)(25 * 0.5) = 32 sp, alpha 0.5. At t >= 642 the
     * header stops at -642, ratio 0 and the minimum size.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int transition = Math.min(t, heightDiff);
            transition *= -1;

            float ratio = Math.max(1 - (t * 1.0f / heightDiff), 0);

            int spread = 45 - TEXT_SIZE_MIN;
            int textSize = TEXT_SIZE_MIN + (int) (spread * ratio);

            username.setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            background.setAlpha(ratio);
            avatar.setAlpha(ratio);

            container.setTranslationY(transition);
            getShadow().setTranslationY(transition);
            username.setTranslationY(transition);

            // The dark shadow keeps the name readable over the image while the header is not fully
            // collapsed; once it reaches -heightDiff the shadow is removed.
            if (transition != -heightDiff) {
                username.setShadowLayer(1, -1, -1, Color.BLACK);
            } else {
                username.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            }
        }
    }


    @Override
    @SuppressWarnings("unchecked")
    public <T> void handleMessageFromService(int msgId, T object) {
        super.handleMessageFromService(msgId, object);

        // Message 47 carries a VCard, and the header is rebuilt from it.
        if (msgId == 47) {
            VCard vCard = (VCard) object;
            updateSettingsScreen(vCard);
        }
    }

    @Override
    protected boolean showConnectingLabel() {
        return false;
    }

    /**
     * height of the expanded toolbar area
     */
    public int getToolbarHeight() {
        return toolbarHeight;
    }

    /**
     * Always returns the current user's preferences.
     */
    @Override
    public SharedPreferences getPreferences(int mode) {
        return AnsaApplication.getUserPreferences();
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return AnsaApplication.getUserPreferences();
    }
}
