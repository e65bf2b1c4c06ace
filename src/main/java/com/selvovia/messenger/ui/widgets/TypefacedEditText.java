/*
 * Each constructor applies the shared app font once the view is built, and onKeyPreIme gives the
 * listener the first say on every key, passing the key on to EditText when there is no listener or
 * it declines.
 */
package com.selvovia.messenger.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText in the app's font that lets a listener see keys before the IME does, like
 * TypefacedEmojiconsAutocomplete.
 */
public class TypefacedEditText extends EditText {

    /**
     * Same contract as TypefacedEmojiconsAutocomplete.OnPreImeEventListener: returning true
     * consumes the key.
     */
    public interface OnPreImeEventListener extends TypefacedEmojiconsAutocomplete.OnPreImeEventListener {
    }

    private OnPreImeEventListener mPreImeEventListener;

    public TypefacedEditText(Context context) {
        super(context);
        // Runs after super so the typeface from the layout's textStyle is already set;
        // applyTypeface reads it to choose the bold or medium face.
        TypefacedButton.applyTypeface(this);
    }

    public TypefacedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypefacedButton.applyTypeface(this);
    }

    public TypefacedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypefacedButton.applyTypeface(this);
    }

    /**
     * Passing null removes the listener, so every key goes straight to EditText's own handling.
     */
    public void setOnPreImeEventListener(OnPreImeEventListener preImeEventListener) {
        mPreImeEventListener = preImeEventListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only a true return stops the key here.
        if (mPreImeEventListener != null && mPreImeEventListener.onPreImeEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
