package com.welbetia.ui.activities;

/**
 * Marks the activity window secure, keeping its contents out of screenshots.
 */
final class SecureWindowRunnable implements Runnable {

    final GroupConversationActivity activity;

    SecureWindowRunnable(GroupConversationActivity groupConversationActivity) {
        this.activity = groupConversationActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 8192 is WindowManager.LayoutParams.FLAG_SECURE
        this.activity.getWindow().setFlags(8192, 8192);
    }
}
