package com.welbetia.ui.listeners;

import android.app.Activity;

/**
 * Told how posting a comment ended: success, or an error with the string resource that says
 * what went wrong. The screen that sent the comment sets activity before it asks to be told.
 */
public abstract class CommentStatusListener {

    /**
     * The screen that sent the comment.
     */
    public Activity activity;

    public abstract void onSuccess();

    public abstract void onError(int stringId);
}
