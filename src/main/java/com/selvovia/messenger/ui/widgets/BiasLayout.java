/*
 * Layout that shifts how its children are drawn by an adjustable x and y offset in pixels, leaving
 * their laid-out positions unchanged; each setter invalidates so the next draw uses the new
 * offset.
 */
package com.selvovia.messenger.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import me.grantland.widget.AutofitLayout;

public class BiasLayout extends AutofitLayout {

    private float biasX;
    private float biasY;

    public BiasLayout(Context context) {
        super(context);
    }

    public BiasLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BiasLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBiasX(float biasX) {
        this.biasX = biasX;
        invalidate();
    }

    public void setBiasY(float biasY) {
        this.biasY = biasY;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring confines the translation to the children, so later drawing on the
        // same canvas is not shifted.
        canvas.save();
        canvas.translate(biasX, biasY);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
