package com.selvovia.messenger.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ImageView the user draws on with a finger. Every stroke is kept as a path with its own color and
 * width, so strokes can be undone one by one. One line of text can be laid over the picture with
 * drawText. The picture, strokes and text together are what getBitmap and saveToFile produce, at
 * the size the view shows them.
 */
public class DrawerImageView extends ImageView {

    private static final String TAG = DrawerImageView.class.getSimpleName();

    /**
     * Edge length of the square thumbnail saveToFile writes, as for screenshot thumbnails.
     */
    private static final int THUMBNAIL_SIZE = 200;

    /**
     * Told whether there is a stroke left to undo, after every stroke, undo and clear.
     */
    public interface IOnDraw {
        void onCanUndo(boolean canDoUndo);
    }

    /**
     * Stroke widths in dp.
     */
    public enum Stroke {
        MEDIUM(6);

        private final int widthDp;

        Stroke(int widthDp) {
            this.widthDp = widthDp;
        }
    }

    private static class DrawnPath {
        final Path path;
        final Paint paint;

        DrawnPath(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    private final List<DrawnPath> paths = new ArrayList<>();
    private DrawnPath currentPath;
    private float lastX;
    private float lastY;

    private int color = Color.WHITE;
    private float strokeWidth;
    private boolean canDraw = false;
    private IOnDraw onDrawListener;

    private StaticLayout textLayout;
    private int textX;
    private int textY;

    private volatile boolean isSaved = false;

    public DrawerImageView(Context context) {
        super(context);
        setStrokeMode(Stroke.MEDIUM);
    }

    public DrawerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStrokeMode(Stroke.MEDIUM);
    }

    public DrawerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStrokeMode(Stroke.MEDIUM);
    }

    public void setOnDrawListener(IOnDraw onDrawListener) {
        this.onDrawListener = onDrawListener;
    }

    /**
     * While false, touches are not turned into strokes.
     */
    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
    }

    /**
     * Color of the next strokes; strokes already drawn keep theirs.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setStrokeMode(Stroke stroke) {
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, stroke.widthDp,
                getResources().getDisplayMetrics());
    }

    /**
     * Removes the last stroke.
     */
    public void undo() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            invalidate();
        }
        notifyCanUndo();
    }

    /**
     * Removes every stroke and the text; the picture stays.
     */
    public void fullClear() {
        paths.clear();
        currentPath = null;
        textLayout = null;
        invalidate();
        notifyCanUndo();
    }

    /**
     * Lays text over the picture, replacing earlier text. The text is centred in a box of the
     * given width whose top left corner is x, y in view pixels, and wraps onto more lines when
     * it is wider.
     *
     * @param size  text size in pixels
     * @param bold  draws the text in bold
     */
    public void drawText(String text, int x, int y, int width, int size, int color, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        textLayout = new StaticLayout(text, paint, Math.max(width, 1), Layout.Alignment.ALIGN_CENTER,
                1.0f, 0.0f, false);
        textX = x;
        textY = y;
        invalidate();
    }

    public void clearText() {
        textLayout = null;
        invalidate();
    }

    /**
     * Whether the last saveToFile wrote the picture, and the thumbnail when one was asked for.
     */
    public boolean isSaved() {
        return isSaved;
    }

    /**
     * The picture with its strokes and text as shown, or null when there is nothing to show yet.
     * Callable from any thread: the drawing itself happens on the view's thread, after anything
     * already posted to it, such as a drawText.
     */
    public Bitmap getBitmap() {
        final Bitmap[] result = new Bitmap[1];
        runOnViewThread(new Runnable() {
            @Override
            public void run() {
                result[0] = renderContent();
            }
        });
        return result[0];
    }

    /**
     * Writes the picture as JPEG into image and, when thumb is not null, a square thumbnail into
     * thumb. The streams are not closed here. isSaved tells the outcome.
     */
    public void saveToFile(FileOutputStream image, FileOutputStream thumb) {
        isSaved = false;
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            Log.e(TAG, "nothing to save");
            return;
        }
        boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, image);
        if (saved && thumb != null) {
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
            saved = thumbnail != null && thumbnail.compress(Bitmap.CompressFormat.JPEG, 75, thumb);
        }
        isSaved = saved;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DrawnPath drawnPath : paths) {
            canvas.drawPath(drawnPath.path, drawnPath.paint);
        }
        if (currentPath != null) {
            canvas.drawPath(currentPath.path, currentPath.paint);
        }
        if (textLayout != null) {
            canvas.save();
            canvas.translate(textX, textY);
            textLayout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canDraw) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Path path = new Path();
                path.moveTo(x, y);
                currentPath = new DrawnPath(path, newStrokePaint());
                lastX = x;
                lastY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    // Curves through the midpoints smooth the line between touch samples.
                    currentPath.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (currentPath != null) {
                    currentPath.path.lineTo(x, y);
                    paths.add(currentPath);
                    currentPath = null;
                    invalidate();
                    notifyCanUndo();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                currentPath = null;
                invalidate();
                break;
        }
        return true;
    }

    private Paint newStrokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    private void notifyCanUndo() {
        if (onDrawListener != null) {
            onDrawListener.onCanUndo(!paths.isEmpty());
        }
    }

    /**
     * Draws the view as it is shown into a new bitmap. Before the first layout there is no shown
     * size, and a copy of the picture itself is returned instead.
     */
    private Bitmap renderContent() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            Drawable drawable = getDrawable();
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            }
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Runs the task on the thread that draws this view and waits for it. Posting keeps the order
     * with work posted before, such as drawText. A detached view has no such thread, and the task
     * runs on the caller's; so it does when the view's thread does not get to it within a few
     * seconds.
     */
    private void runOnViewThread(final Runnable task) {
        Handler handler = getHandler();
        if (handler == null || Looper.myLooper() == handler.getLooper()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final boolean[] started = {false};
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (started) {
                    if (started[0]) {
                        return;
                    }
                    started[0] = true;
                }
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            if (done.await(5, TimeUnit.SECONDS)) {
                return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (started) {
            if (started[0]) {
                // Already running on the view's thread: wait for it to finish.
                try {
                    done.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
            started[0] = true;
        }
        task.run();
    }
}
