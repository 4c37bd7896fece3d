package com.welbetia.ui.activities;

final class ConversationSecureWindowRunnable implements Runnable {
    final /* synthetic */ ConversationActivity activity;

    ConversationSecureWindowRunnable(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void run() {
        // 8192 is FLAG_SECURE. Mask and value match, so only that bit is set.
        this.activity.getWindow().setFlags(8192, 8192);
    }
}
