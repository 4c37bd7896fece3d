package com.welbetia.ui.activities;

import android.view.WindowManager;

final class ConversationSecureWindowRunnable implements Runnable {
    final ConversationActivity activity;

    ConversationSecureWindowRunnable(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void run() {
        // Mask and value match, so only that bit is set.
        this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }
}
