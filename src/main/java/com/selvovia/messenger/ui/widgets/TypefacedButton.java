package com.selvovia.messenger.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.selvovia.messenger.AnsaApplication;
import com.selvovia.messenger.R;

/**
 * Button in the app's font.
 */
public class TypefacedButton extends Button {

    public TypefacedButton(Context context) {
        super(context);
        applyTypeface(this);
    }

    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(this);
    }

    public TypefacedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(this);
    }

    /**
     * Replaces the view's typeface with the app's font from assets, the same fonts
     * ConversationsAdapter uses: the bold face when the layout asks for bold text
     * (android:textStyle), the medium face otherwise. Fonts are cached by AnsaApplication.
     */
    static void applyTypeface(TextView view) {
        if (view.isInEditMode()) {
            return;
        }
        Typeface current = view.getTypeface();
        boolean isBold = current != null && current.isBold();
        String fontName = view.getContext().getString(isBold
                ? R.string.font_stratum1_bold : R.string.font_stratum1_medium);
        view.setTypeface(AnsaApplication.getTypeface(fontName));
    }
}
