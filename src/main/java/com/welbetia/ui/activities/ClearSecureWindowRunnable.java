package com.welbetia.ui.activities;

final class ClearSecureWindowRunnable implements Runnable {
    final /* synthetic */ ConversationActivity activity;

    ClearSecureWindowRunnable(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void run() {
        // Clears FLAG_SECURE (8192) and leaves the other window flags untouched.
        this.activity.getWindow().clearFlags(8192);
    }
}
