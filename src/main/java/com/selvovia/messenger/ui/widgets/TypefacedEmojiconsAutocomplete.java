/*
 * Extends the emoji autocomplete field so that a caller can see each key event before the input
 * method does, and can consume it.
 */
package com.selvovia.messenger.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import github.ankushsachdeva.emojicon.EmojiconAutocomplete;

public class TypefacedEmojiconsAutocomplete extends EmojiconAutocomplete {

	public TypefacedEmojiconsAutocomplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnPreImeEventListener{
		boolean onPreImeEvent(int keyCode, KeyEvent event);
	}

	/**
	 * A shared stub that consumes nothing, so a field with no listener set behaves exactly like
	 * the parent class.
	 */
	private static final OnPreImeEventListener PRE_IME_EVENT_LISTENER_STUB = new OnPreImeEventListener() {
		@Override
		public boolean onPreImeEvent(int keyCode, KeyEvent event) {
			return false;
		}
	};
	private OnPreImeEventListener mPreImeEventListener = PRE_IME_EVENT_LISTENER_STUB;
	/**
	 * Must not be null, because onKeyPreIme calls the listener without a check; pass the stub's
	 * behaviour instead.
	 */
	public void setOnPreImeEventListener(OnPreImeEventListener preImeEventListener){
		mPreImeEventListener = preImeEventListener;
	}

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// When the listener returns true, the event counts as handled and the parent's pre-IME
		// handling is skipped.
		if(mPreImeEventListener.onPreImeEvent(keyCode, event))
			return true;
        return super.onKeyPreIme(keyCode, event);
    }
}
