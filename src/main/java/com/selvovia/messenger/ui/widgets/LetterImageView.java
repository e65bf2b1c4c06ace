package com.selvovia.messenger.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import java.util.Random;

/**
 * Avatar view. While it has no image it draws a filled circle in its shape color with a letter,
 * usually the first letter of the user's name, in the middle; once an image is set the image is
 * drawn instead. The defaults for every instance come from init, which the application calls once.
 */
public class LetterImageView extends ImageView {

    /**
     * Colors generateColor picks from.
     */
    private static final int[] PALETTE = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD,
            0xFF7986CB, 0xFF64B5F6, 0xFF4FC3F7, 0xFF4DD0E1,
            0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFFB74D,
            0xFFFF8A65, 0xFFA1887F, 0xFF90A4AE
    };

    private static final Random RANDOM = new Random();

    private static int defaultShapeColor = Color.GRAY;
    private static int defaultTextStyle = Typeface.BOLD;
    private static int defaultTextPadding = 0;

    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();

    private char letter = ' ';
    private int shapeColor;
    private int textPadding;

    public LetterImageView(Context context) {
        super(context);
        init();
    }

    public LetterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LetterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Sets the defaults of views created afterwards.
     *
     * @param context          any context, used for resources only
     * @param shapeColorRes    color resource of the circle until a color is set or generated
     * @param textStyle        Typeface style of the letter, e.g. Typeface.BOLD (1)
     * @param textPaddingDp    space between the circle's edge and the letter, in dp
     */
    public static void init(Context context, int shapeColorRes, int textStyle, int textPaddingDp) {
        defaultShapeColor = context.getResources().getColor(shapeColorRes);
        defaultTextStyle = textStyle;
        defaultTextPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                textPaddingDp, context.getResources().getDisplayMetrics());
    }

    private void init() {
        shapeColor = defaultShapeColor;
        textPadding = defaultTextPadding;
        shapePaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.defaultFromStyle(defaultTextStyle));
    }

    public void setLetter(char letter) {
        this.letter = letter;
        invalidate();
    }

    /**
     * Space in pixels between the circle's edge and the letter.
     */
    public void setTextPadding(int textPadding) {
        this.textPadding = textPadding;
        invalidate();
    }

    public void setShapeColor(int shapeColor) {
        this.shapeColor = shapeColor;
        invalidate();
    }

    public int getShapeColor() {
        return shapeColor;
    }

    /**
     * Picks a random palette color other than previousColor, so two neighbouring rows seeded with
     * each other's color never look the same.
     */
    public void generateColor(int previousColor) {
        int color;
        do {
            color = PALETTE[RANDOM.nextInt(PALETTE.length)];
        } while (color == previousColor);
        setShapeColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() != null) {
            super.onDraw(canvas);
            return;
        }

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;

        shapePaint.setColor(shapeColor);
        canvas.drawCircle(centerX, centerY, size / 2f, shapePaint);

        // The letter fills the circle less the padding on both sides; a padding too large for
        // the view falls back to half the circle.
        int textSize = size - 2 * textPadding;
        if (textSize <= 0) {
            textSize = size / 2;
        }
        textPaint.setTextSize(textSize);
        String text = String.valueOf(letter);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, centerX, centerY - textBounds.exactCenterY(), textPaint);
    }
}
