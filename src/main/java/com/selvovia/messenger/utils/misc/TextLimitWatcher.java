package com.selvovia.messenger.utils.misc;

import android.text.Editable;
import android.widget.EditText;

import com.selvovia.messenger.ui.misc.TextWatcherAbstract;

/**
 * Cuts the text of a field at the given number of characters.
 */
public class TextLimitWatcher extends TextWatcherAbstract {
    private final EditText editText;
    private final int limit;

    public TextLimitWatcher(EditText editText, int limit) {
        this.editText = editText;
        this.limit = limit;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > limit) {
            // Deleting changes the text again; this call then finds it within the limit.
            s.delete(limit, s.length());
            editText.setSelection(editText.length());
        }
    }
}
