package com.welbetia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zennonix.app.Alaska;

/**
 * An {@link android.widget.EditText} that is customized for the chat send
 * content field.
 * <p>
 * It handles the IME options for displaying a "Send" action button on top of
 * the keyboard.
 */
public class SendEditText extends InlineImageEditText {

    private boolean enterAsNewLineAllowed = false;


    public SendEditText(Context context) {
        super(context);
    }

    public SendEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SendEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /* (non-Javadoc)
     * @see android.widget.TextView#onCreateInputConnection(android.view.inputmethod.EditorInfo)
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        // displaying a "Send" button on top of the keyboard as opposed to the default "new Line" option
        final boolean allowReturnPresses = this.enterAsNewLineAllowed && Alaska.getSettings().isAccountEligible();
        // super fills in imeOptions, so the action is set and the flag cleared only after this call.
        final InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Enter inserts a new line only if the override is enabled and the account check passes.
        outAttrs.imeOptions &= ~EditorInfo.IME_MASK_ACTION;
        if (allowReturnPresses) {
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NONE;
        } else {
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_SEND;
        }
        // Clear IME_FLAG_NO_ENTER_ACTION when return presses send.
        if (!allowReturnPresses) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        // Never use the fullscreen IME mode.
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return connection;
    }

    /**
     * Takes effect only when an input connection is next created.
     */
    public void setKeyboardEnterAsNewLineOverrideAllowed(boolean enterAsNewLineAllowed) {
        this.enterAsNewLineAllowed = enterAsNewLineAllowed;
    }
}
