/*
 * Turns an activity result into a cropped bitmap. Request code 1 crops the temp file
 * image_send.jpg, and request code 2 resolves a picked Uri to a file path that loadFile decodes
 * and re-saves as image_send.jpg before cropping. Both paths start the crop activity with request
 * code 5, writing to image_send_cropped.jpg. When code 5 comes back, that file is decoded off the
 * UI thread and handed to the listener. The temp file names are the shared state tying the three
 * steps together, so they must stay the same everywhere.
 */
package com.selvovia.messenger.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.selvovia.messenger.interfaces.ILoadListener;
import com.selvovia.messenger.ui.activities.ManagerActivity;
import com.selvovia.messenger.utils.misc.ImageUtils;
import com.selvovia.messenger.utils.misc.StorageHelper;
import com.selvovia.messenger.utils.threading.AsyncTaskEx;
import com.selvovia.messenger.utils.threading.PriorityRunnable;
import com.selvovia.messenger.utils.threading.ThreadSafeHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class UploadPhotoDialog extends BaseDialog {

    /**
     * The dialog base gets null; callers use only the static methods.
     */
    protected UploadPhotoDialog() {
        super(null);
    }

    public static void onActivityResult(int requestCode, int resultCode, final Intent data,
                                        final int CROP_AVATAR_WIDTH,
                                        final Activity activity, final ILoadListener listener) {
        // Request codes other than 1, 2 and 5 fall through and are ignored.
        switch (requestCode) {
            // image written to the temp file, start cropping it
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    File icon = StorageHelper.getTempFile("image_send.jpg");
                    File cropped = StorageHelper.getTempFile("image_send_cropped.jpg");
                    // Clears an earlier crop result before a new crop writes to the same path.
                    if (cropped.exists())
                        cropped.delete();
                    // If the temp image is missing, nothing happens and no message is shown.
                    if (icon.exists())
                        ManagerActivity.startCropActivity(activity, icon.getAbsolutePath(), cropped.getAbsolutePath(),
                                CROP_AVATAR_WIDTH, 5, requestCode);

                }
                break;
            // image picked by uri, resolve its path first
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        // startsWith("http") matches both http and https Uris, which are rejected
                        // because they name no local file.
                        if (selectedImage.getScheme() != null && selectedImage.getScheme().startsWith("http")) {
                            ThreadSafeHelper.broadcastToast("Selected image available only in web. Please download image to device before using it.", Toast.LENGTH_SHORT);
                        } else {
                            String filePath;
                            // A Uri whose string is already an existing path, such as
                            // /sdcard/a.jpg, is used directly; otherwise, as with content Uris,
                            // the path is read from the MediaStore DATA column.
                            if (new File(selectedImage.toString()).exists()) {
                                filePath = selectedImage.toString();
                            } else {
                                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                                Cursor cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                                // A null cursor leaves the switch with no toast and no crop.
                                if (cursor == null)
                                    break;

                                // Stays null when the cursor has no row or no DATA column;
                                // loadFile then shows its error toast.
                                filePath = null;
                                try {
                                    if (cursor.moveToFirst()) {
                                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                        if (columnIndex >= 0)
                                            filePath = cursor.getString(columnIndex);
                                    }
                                } finally {
                                    // Closing in finally releases the cursor even if reading the
                                    // column throws.
                                    if (!cursor.isClosed())
                                        cursor.close();
                                }
                            }
                            loadFile(filePath, CROP_AVATAR_WIDTH, requestCode, activity);
                        }
                    }
                }
                break;
            // crop finished, decode the cropped image
            case 5:
                if (resultCode == Activity.RESULT_OK) {

                    new AsyncTaskEx<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... voids) {
                            // The cropped image is first copied to pic.jpg in the same temp
                            // directory; decoding still reads image_send_cropped.jpg.
                            StorageHelper.copyFile(new File(StorageHelper.getTempDir(), "image_send_cropped.jpg"),
                                     new File(StorageHelper.getTempDir().getPath() + File.separator + "pic.jpg"));
                            Bitmap resultBitmap = null;
                            try {
                                resultBitmap = ImageUtils.decodeFromFile(activity, new File(StorageHelper.getTempDir(), "image_send_cropped.jpg"));
                            } catch (FileNotFoundException e) {
                                // A missing cropped file is only logged, so the listener receives
                                // a null bitmap.
                                e.printStackTrace();
                            }
                            return resultBitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            // Callers must handle a null bitmap in done().
                            if (listener != null) {
                                listener.done(bitmap);
                            }
                        }
                    }.executeEx();
                }

                break;

        }
    }

    private static void loadFile(String filePath, final int size, int prevCode, final Activity context) {
        // isEmpty covers both null and "", since the MediaStore lookup can yield either.
        if (TextUtils.isEmpty(filePath)) {
            ThreadSafeHelper.broadcastToast(2131230791, Toast.LENGTH_SHORT);
        } else {
            // The characters after the last dot are compared against the supported extensions.
            String ext = filePath.substring(filePath.lastIndexOf('.') + 1);
            // For example, "IMG_1.JPG" gives ext "JPG", which matches "jpg" ignoring case; a path
            // with no dot makes lastIndexOf return -1, so ext is the whole path.
            if ((StringUtils.equalsIgnoreCase(ext, "jpg")) || (StringUtils.equalsIgnoreCase(ext, "gif"))
                    || (StringUtils.equalsIgnoreCase(ext, "png")) || (StringUtils.equalsIgnoreCase(ext, "jpeg"))
                    || (StringUtils.equalsIgnoreCase(ext, "webp"))) {
                final File imageFile = new File(filePath.replace("file://", ""));
                // A supported extension on a file that doesn't exist ends silently, with no toast.
                if (imageFile.exists()) {
                    final File icon = StorageHelper.getTempFile("image_send.jpg");
                    final File cropped = StorageHelper.getTempFile("image_send_cropped.jpg");

                    // Both temp files are removed so the crop can't pick up output from an earlier
                    // selection.
                    if (icon.exists()) {
                        icon.delete();
                    }
                    if (cropped.exists()) {
                        cropped.delete();
                    }

                    ThreadSafeHelper.runInBackground(new PriorityRunnable() {
                        @Override
                        public void runImpl() {

                            Bitmap bitmap = null;
                            try {
                                // Decoding and re-saving into the fixed icon path let the crop
                                // activity read from the same file that request code 1 uses.
                                bitmap = ImageUtils.decodeFromFileWitExif(context, imageFile);
                                if (bitmap != null) {
                                    ImageUtils.saveToFile(bitmap, icon);
                                    // The decode runs on a background thread, so starting the crop
                                    // activity is posted back to the UI thread.
                                    ThreadSafeHelper.runOnUiThread(context, new Runnable() {
                                        @Override
                                        public void run() {
                                            // Request code 5 routes the crop result to the decode
                                            // branch above; prevCode is passed as the last
                                            // argument.
                                            ManagerActivity.startCropActivity(context, icon.getAbsolutePath(), cropped.getAbsolutePath(), size, 5, prevCode);
                                        }
                                    });
                                } else {
                                    // A null decode shows the same toast as an empty path.
                                    ThreadSafeHelper.broadcastToast(2131230791, Toast.LENGTH_SHORT);
                                }
                            } catch (IOException e) {
                                // An IOException prints a trace and shows a toast; no crop starts.
                                e.printStackTrace();
                                ThreadSafeHelper.broadcastToast(2131230791, Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
            } else {
                // Extensions outside jpg, jpeg, gif, png and webp get a separate toast.
                ThreadSafeHelper.broadcastToast(2131230970, Toast.LENGTH_SHORT);
            }
        }
    }
}
