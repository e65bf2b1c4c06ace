/*
 * Decodes an image file into a bitmap that fits a target box (the display size by default), turns
 * it upright from its EXIF orientation and then scales it down to fit. It also crops a bitmap to a
 * circle, writes bitmaps out as JPEG and removes an image from an image loader's memory and disk
 * caches. Decoding takes two passes: decodeFromFile first reads only the bounds, asks
 * calculateInSampleSize for a sample factor, then decodes for real. decodeFromFileWitExif builds
 * on that result, rotating it by the angle from getImageRotation before the final fit.
 */
package com.selvovia.messenger.utils.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.ExifInterface;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    /**
     * Paints the source through a shader into a new ARGB_8888 bitmap of the same size, filling
     * only a circle centred on the image, so pixels outside it stay transparent. The radius is
     * half of width minus padding: a 200 px wide image with padding 20 gets a radius of 90. The
     * source bitmap is left as it is.
     */
    public static Bitmap rounded(Bitmap bitmap, int padding) {
        Bitmap roundBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), android.graphics.Bitmap.Config.ARGB_8888); //output bitmap with same measures as source image, desired type
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);  // works as a brush that paints the bitmap content onto the canvas, REPEAT tiles the bitmap
        Paint paint = new Paint(); // need to draw bitmap on canvas
        paint.setAlpha(0xFF); //alphachannel
        paint.setColor(( 0xFF << 24 ) | (0xFF << 16) | (0x00 << 8) | 0xFF);
        paint.setAntiAlias(true); // as we are drawing circle; edges alias need to remove, antialias do that things ..
        paint.setShader(shader);
        Canvas canvas = new Canvas(roundBitmap);
        canvas.drawCircle( bitmap.getWidth() / 2, bitmap.getHeight() / 2, ( bitmap.getWidth() - padding ) / 2, paint);

        return roundBitmap;
    }

    /**
     * Uses the display size reported by Helper as the bounding box.
     */
    public static Bitmap decodeFromFileWitExif(Context context, File file) throws FileNotFoundException {
        Point displaySize = Helper.getDisplaySize(context);
        return decodeFromFileWitExif(file, displaySize.x, displaySize.y);
    }

    public static Bitmap decodeFromFileWitExif(File file, int width, int height) throws FileNotFoundException {
        // A null decode result is passed straight back, so callers must handle null.
        Bitmap bitmap = decodeFromFile(file, width, height);
        if (bitmap == null)
            return null;
        Bitmap rotateBitmap;

        // When the file has no usable EXIF orientation, the angle depends on this bitmap's shape,
        // so it must be decoded first.
        Matrix matrix = getRotatingMatrixFromExif(file.getAbsolutePath(), bitmap);

        // Records the decoded size as crash-report keys, so a later crash carries the size of the
        // image being handled.
        Crashlytics.setInt("image width: ", bitmap.getWidth());
        Crashlytics.setInt("image height: ", bitmap.getHeight());

        // Rotating before scaling means the fit below compares upright dimensions; a 90 or 270
        // degree turn swaps width and height.
        rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        if (rotateBitmap != null) {
            int newWidth = width;
            int newHeight = height;

            boolean shouldNotScale = false;
            // Width is tested first: a bitmap wider than the box is scaled to exactly the box
            // width with its height kept in proportion, e.g. 3000x2000 into 1080x1920 gives ratio
            // 0.36 and 1080x720; otherwise the height sets the ratio.
            if (rotateBitmap.getWidth() <= width && rotateBitmap.getHeight() <= height) {
                shouldNotScale = true;
            } else if (rotateBitmap.getWidth() > width) {
                float ratio = width * 1.0F / rotateBitmap.getWidth();
                newHeight = (int) (rotateBitmap.getHeight() * ratio);
            } else {
                float ratio = height * 1.0F / rotateBitmap.getHeight();
                newWidth = (int) (rotateBitmap.getWidth() * ratio);
            }
            if (!shouldNotScale) {
                Bitmap tmpBitmap;
                try {
                    // Try to allocate memory and handle case when we don't have
                    // enough free RAM for decode large image.
                    tmpBitmap = Bitmap.createScaledBitmap(rotateBitmap, newWidth, newHeight, true);

                    if (tmpBitmap != null) {
                        // createScaledBitmap can hand back the same instance, so the old bitmap is
                        // recycled only when a new one came back.
                        if (rotateBitmap != tmpBitmap)
                            rotateBitmap.recycle();
                        rotateBitmap = tmpBitmap;
                    }
                } catch (OutOfMemoryError e) {
                    // keep the unscaled bitmap
                }
            }
        }

        return rotateBitmap;
    }

    public static Matrix getRotatingMatrixFromExif(String path, Bitmap bmp) {
        Matrix matrix = new Matrix();
        matrix.postRotate(getImageRotation(path, bmp));

        return matrix;
    }

    /**
     * Maps the EXIF orientation tag to 90, 270, 180 or 0 degrees. If the file can't be read, ort
     * stays 0, the value of ORIENTATION_UNDEFINED, so the fallback below applies, as it does for
     * any other tag value, including the mirrored ones.
     */
    public static int getImageRotation(String path, Bitmap bitmap) {
        int res = 0;

        int ort = 0;
        try {
            ort = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            e.printStackTrace();
        }

        switch (ort) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_NORMAL:
                return 0;
            // Fallback by shape: a landscape bitmap such as 4000x3000 gets 90, while a square or
            // portrait one gets 0.
            default:
                // without EXIF orientation, landscape images are rotated
                if (bitmap.getHeight() < bitmap.getWidth())
                    res = 90;
                else
                    res = 0;
                break;
        }
        return res;
    }

    /**
     * The file is opened twice because the bounds-only pass uses up the first stream. A file that
     * can't be opened throws FileNotFoundException.
     */
    public static Bitmap decodeFromFile(File file, int width, int height) throws FileNotFoundException, OutOfMemoryError {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In this pass only outWidth and outHeight are filled in; no pixel memory is allocated.
        options.inJustDecodeBounds = true;

        FileInputStream fIn = new FileInputStream(file);
        BitmapFactory.decodeStream(fIn, new Rect(), options);
        try {
            fIn.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Options now carries the source bounds, which calculateInSampleSize reads.
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;

        fIn = new FileInputStream(file);
        try {
            // The finally block closes the stream even when decoding throws OutOfMemoryError.
            return BitmapFactory.decodeStream(fIn, new Rect(), options);
        } finally {
            try {
                fIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Bitmap decodeFromFile(Context context, File file) throws FileNotFoundException, OutOfMemoryError {
        Point displaySize = Helper.getDisplaySize(context);
        return decodeFromFile(file, displaySize.x, displaySize.y);
    }

    /**
     * Overwrites the file with JPEG at quality 100; JPEG has no alpha channel, so transparency is
     * not kept.
     */
    public static void saveToFile(Bitmap bm, File file) throws IOException {
        FileOutputStream fOut = new FileOutputStream(file);
        bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        fOut.flush();
        fOut.close();
    }

    /**
     * Takes the factor from the shorter side, rounded: for 4000x3000 against 1080x1920, width is
     * larger, so round(3000/1920) = 2. It stays 1 unless a side is larger than the box. Rounding
     * can give 0, e.g. 2000x100 gives round(100/1920) = 0, which BitmapFactory treats as 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height)
                inSampleSize = Math.round((float) height / reqHeight);
            else
                inSampleSize = Math.round((float) width / reqWidth);
        }
        return inSampleSize;
    }

    /**
     * Removes every memory-cache entry for this path, then deletes the file the disk cache maps
     * the path to, if that file exists.
     */
    public static void clearImagesCache(ImageLoader instance, String imagePath) {
        MemoryCacheUtil.removeFromCache(imagePath, instance.getMemoryCache());

        File diskHiCache = instance.getDiscCache().get(imagePath);
        if (diskHiCache.exists() && diskHiCache.isFile())
            diskHiCache.delete();
    }
}
