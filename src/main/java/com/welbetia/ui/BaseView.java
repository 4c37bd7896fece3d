package com.welbetia.ui;

/**
 * A piece of the chat screen that is put in place for a while (its toolbar header, an overlay)
 * and taken away again with {@link #dismiss()}.
 */
public abstract class BaseView {

    /**
     * Takes the piece away and stops what keeps it up to date.
     */
    public abstract void dismiss();
}
