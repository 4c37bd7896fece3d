package com.welbetia.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.zennonix.app.R;
import com.welbetia.util.UiUtils;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

/**
 * When using this watcher, make sure you detach() when the EditText is finished.
 
 Use:
 
 MaxLengthWatcher watcher = MaxLengthWatcher.attachTo(yourEditText, maxLength);
 ...
 watcher.detach();

 */
public final class MaxLengthWatcher implements TextWatcher {
    public int maxLength;
    private int changeStart = 0;
    private int overflow = 0;

    // Use a weak reference so we stop watching when everyone else has a GC phase.
    private final WeakReference<EditText> editTextRef;
    
    // Constructor is private, so that all instances must be explicitly attached to an EditText.
    private MaxLengthWatcher(EditText view, int maxLength) {
        Preconditions.checkArgument(maxLength >= 0, "maxLength " + maxLength + " < 0");
        this.editTextRef = new WeakReference<EditText>(view);
        this.maxLength = maxLength;
    }

    /**
     * Call this method if you are the owner and your EditText still exists.
     */
    public void detach() {
        // Does nothing once the EditText has been collected or already detached.
        if (this.editTextRef.get() != null) {
            this.editTextRef.get().removeTextChangedListener(this);
            this.editTextRef.clear();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // This is the length the text would have after the edit, minus the limit. Example: with
        // limit 10 and 10 chars, pasting 3 at 4 with nothing selected gives overflow 3 and
        // changeStart 4.
        this.overflow = s.length() + after - count - this.maxLength;
        if (this.overflow > 0) {
            // We want to trim text at or after a location.  If the user made a selection and started typing, that may be beyond the place the cursor started.
            this.changeStart = ((start + count) + this.maxLength) - s.length();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The EditText may already have been collected.
        EditText view = this.editTextRef.get();
        if (view != null) {
            Context context = view.getContext();
            if (context != null && this.overflow > 0) {
                String answer;
                // Exactly one character over shows the field-full message. More than one means
                // that inserted text was cut.
                if (this.overflow == 1) {
                    if (this.maxLength == 65999) {
                        answer = context.getString(R.string.message_full_field);
                    } else {
                        answer = context.getString(R.string.this_field_is_full, this.maxLength);
                    }
                } else {
                    answer = context.getString(R.string.message_truncated);
                }
                UiUtils.showToast(context, answer);
                // Keeps the text before changeStart, drops overflow chars from there and keeps the
                // rest, so the result is exactly maxLength long. The setText call re-enters this
                // watcher with overflow 0, so it does not trim again.
                view.setText(new StringBuilder(s.subSequence(0, this.changeStart)).append(s.subSequence(this.changeStart + this.overflow, this.maxLength + this.overflow)));
                view.setSelection(this.changeStart);
            }
        }
    }

    /**
     * The given edit text will be limited to the given length, and an attempt to type
     * beyond that is prevented.  Returns the attached object, which should later
     * be detached.
     */

    public static MaxLengthWatcher attachTo(EditText newView, int maxLength) {
        MaxLengthWatcher watcher = new MaxLengthWatcher(newView, maxLength);
        newView.addTextChangedListener(watcher);

        return watcher;
    }
}
