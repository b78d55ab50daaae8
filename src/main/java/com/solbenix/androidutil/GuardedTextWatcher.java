package com.solbenix.androidutil;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher whose watchers share one flag. While the flag is up (code is filling the
 * fields), edits are ignored, so setting one field does not start the listeners of the others.
 */
public abstract class GuardedTextWatcher implements TextWatcher {
    private final boolean[] updating;

    /** updating is read at each change; only updating[0] is used */
    public GuardedTextWatcher(boolean[] updating) {
        this.updating = updating;
    }

    /** called with the whole new text after a change made while the flag is down */
    public abstract void onTextEdited(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!updating[0])
            onTextEdited(s.toString());
    }
}
