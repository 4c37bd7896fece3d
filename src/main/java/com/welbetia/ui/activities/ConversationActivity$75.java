package com.welbetia.ui.activities;

final class ConversationActivity$75 implements Runnable {
    final /* synthetic */ ConversationActivity activity;

    ConversationActivity$75(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void run() {
        // Clears FLAG_SECURE (8192) and leaves the other window flags untouched.
        this.activity.getWindow().clearFlags(8192);
    }
}
