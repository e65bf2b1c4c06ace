/*
 * Stand-in for com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer of Universal
 * Image Loader 1.8.6. The app was written against a customised copy of the library; this class
 * takes the stock class's place on the class path. Every stock member is kept, re-written from the
 * stock class. Added for the app: the no-argument constructor, which rounds the image to a circle
 * (the app's round avatars).
 */
package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.utils.L;

public class RoundedBitmapDisplayer implements BitmapDisplayer {

    /**
     * A corner radius larger than any side: the corners meet, so the image is drawn as a circle
     * (an oval in a view that is not square).
     */
    private static final int ROUND_TO_CIRCLE = Integer.MAX_VALUE;

    private final int roundPixels;

    /**
     * Rounds the image to a circle.
     */
    public RoundedBitmapDisplayer() {
        this(ROUND_TO_CIRCLE);
    }

    /**
     * roundPixels: the corner radius.
     */
    public RoundedBitmapDisplayer(int roundPixels) {
        this.roundPixels = roundPixels;
    }

    @Override
    public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
        Bitmap roundedBitmap = roundCorners(bitmap, imageView, roundPixels);
        imageView.setImageBitmap(roundedBitmap);
        return roundedBitmap;
    }

    /**
     * The bitmap fitted to the view as its scale type asks, with rounded corners; the bitmap
     * itself when there is not enough memory.
     */
    public static Bitmap roundCorners(Bitmap bitmap, ImageView imageView, int roundPixels) {
        Bitmap roundBitmap;

        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int vw = imageView.getWidth();
        int vh = imageView.getHeight();
        if (vw <= 0) {
            vw = bw;
        }
        if (vh <= 0) {
            vh = bh;
        }

        int width;
        int height;
        Rect srcRect;
        Rect destRect;
        switch (imageView.getScaleType()) {
            case CENTER_INSIDE: {
                float vRatio = (float) vw / vh;
                float bRatio = (float) bw / bh;
                int destWidth;
                int destHeight;
                if (vRatio > bRatio) {
                    destHeight = Math.min(vh, bh);
                    destWidth = (int) (bw / ((float) bh / destHeight));
                } else {
                    destWidth = Math.min(vw, bw);
                    destHeight = (int) (bh / ((float) bw / destWidth));
                }
                int x = (vw - destWidth) / 2;
                int y = (vh - destHeight) / 2;
                srcRect = new Rect(0, 0, bw, bh);
                destRect = new Rect(x, y, x + destWidth, y + destHeight);
                width = vw;
                height = vh;
                break;
            }
            case FIT_CENTER:
            case FIT_START:
            case FIT_END:
            default: {
                float vRatio = (float) vw / vh;
                float bRatio = (float) bw / bh;
                if (vRatio > bRatio) {
                    width = (int) (bw / ((float) bh / vh));
                    height = vh;
                } else {
                    width = vw;
                    height = (int) (bh / ((float) bw / vw));
                }
                srcRect = new Rect(0, 0, bw, bh);
                destRect = new Rect(0, 0, width, height);
                break;
            }
            case CENTER_CROP: {
                float vRatio = (float) vw / vh;
                float bRatio = (float) bw / bh;
                int srcWidth;
                int srcHeight;
                int x;
                int y;
                if (vRatio > bRatio) {
                    srcWidth = bw;
                    srcHeight = (int) (vh * ((float) bw / vw));
                    x = 0;
                    y = (bh - srcHeight) / 2;
                } else {
                    srcWidth = (int) (vw * ((float) bh / vh));
                    srcHeight = bh;
                    x = (bw - srcWidth) / 2;
                    y = 0;
                }
                width = srcWidth;
                height = srcHeight;
                srcRect = new Rect(x, y, x + srcWidth, y + srcHeight);
                destRect = new Rect(0, 0, width, height);
                break;
            }
            case FIT_XY:
                width = vw;
                height = vh;
                srcRect = new Rect(0, 0, bw, bh);
                destRect = new Rect(0, 0, width, height);
                break;
            case CENTER:
            case MATRIX: {
                width = Math.min(vw, bw);
                height = Math.min(vh, bh);
                int x = (bw - width) / 2;
                int y = (bh - height) / 2;
                srcRect = new Rect(x, y, x + width, y + height);
                destRect = new Rect(0, 0, width, height);
                break;
            }
        }

        try {
            roundBitmap = getRoundedCornerBitmap(bitmap, roundPixels, srcRect, destRect, width, height);
        } catch (OutOfMemoryError e) {
            L.e(e, "Can't create bitmap with rounded corners. Not enough memory.");
            roundBitmap = bitmap;
        }

        return roundBitmap;
    }

    private static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundPixels, Rect srcRect, Rect destRect,
                                                 int width, int height) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final RectF destRectF = new RectF(destRect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF000000);
        canvas.drawRoundRect(destRectF, roundPixels, roundPixels, paint);

        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(bitmap, srcRect, destRectF, paint);

        return output;
    }
}
