package com.welbetia.ui.listeners;

/**
 * Told how posting a comment ended: success, or an error with the string resource that says
 * what went wrong.
 */
public interface CommentStatusListener {

    void onSuccess();

    void onError(int stringId);
}
