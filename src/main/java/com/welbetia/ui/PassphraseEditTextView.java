/*
 * An edit text that hands every finished text change to one optional listener and gives its
 * content back with the surrounding whitespace trimmed. The two shorter constructors chain to the
 * three-argument one, which attaches the watcher, so the view gets it whether it is made in code
 * or inflated from a layout.
 */
package com.welbetia.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * The field where the passphrase of a protected group is typed; its listener hears every change.
 */
public class PassphraseEditTextView extends AppCompatEditText {

    /**
     * Hears each change of the passphrase.
     */
    public interface PassphraseChangeListener {
        void onPassphraseChanged();
    }

    private PassphraseChangeListener passphraseChangeListener;

    public PassphraseEditTextView(Context context) {
        this(context, null);
    }

    public PassphraseEditTextView(Context context, AttributeSet attrs) {
        // Passing the AppCompat editTextStyle attribute keeps the default edit text look when the
        // view is inflated without a style of its own.
        this(context, attrs, android.support.v7.appcompat.R.attr.editTextStyle);
    }

    public PassphraseEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The field is read on each change, so a listener set after construction is heard
                // from then on; with none set, changes pass silently. The listener gets no text
                // and must call getPassphrase itself.
                if (passphraseChangeListener != null) {
                    passphraseChangeListener.onPassphraseChanged();
                }
            }
        });
    }

    public void setPassphraseChangeListener(PassphraseChangeListener listener) {
        this.passphraseChangeListener = listener;
    }

    /**
     * The passphrase typed, without the spaces around it.
     */
    public String getPassphrase() {
        // A null text gives "", and "  secret " gives "secret".
        return getText() == null ? "" : getText().toString().trim();
    }
}
