/*
 * Every constructor hands the new view to TypefacedButton.applyTypeface, which swaps in the app's
 * bold or medium font.
 */
package com.selvovia.messenger.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the app's font; see TypefacedButton#applyTypeface.
 */
public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context) {
        super(context);
        TypefacedButton.applyTypeface(this);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Called after super so the layout's android:textStyle is already applied; its bold flag
        // picks the face.
        TypefacedButton.applyTypeface(this);
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypefacedButton.applyTypeface(this);
    }
}
