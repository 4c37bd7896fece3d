/*
 * When run, lets the activity's window be captured in screenshots and shown on non-secure displays
 * again, undoing FLAG_SECURE.
 */
package com.welbetia.ui.activities;

import android.view.WindowManager;

final class ClearSecureWindowRunnable implements Runnable {
    final ConversationActivity activity;

    ClearSecureWindowRunnable(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void run() {
        // Clears FLAG_SECURE and leaves the other window flags untouched.
        this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
