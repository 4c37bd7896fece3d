/*
 * Sets FLAG_SECURE on the activity's window, so Android blocks screenshots of it and keeps it off
 * non-secure displays.
 */
package com.welbetia.ui.activities;

import android.view.WindowManager;

final class SecureWindowRunnable implements Runnable {

    final GroupConversationActivity activity;

    SecureWindowRunnable(GroupConversationActivity groupConversationActivity) {
        this.activity = groupConversationActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }
}
