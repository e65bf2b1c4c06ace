package com.selvovia.messenger.utils.misc;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Cuts the text of a field at the given number of characters.
 */
public class TextLimitWatcher implements TextWatcher {
    private final EditText editText;
    private final int limit;

    public TextLimitWatcher(EditText editText, int limit) {
        this.editText = editText;
        this.limit = limit;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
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
