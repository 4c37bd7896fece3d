/*
 * Logs the quick share contact tap, starts attaching a contact through the activity's static
 * helper, then closes the lower input panel.
 */
package com.welbetia.ui.activities;

import android.view.View;

import com.zennonix.app.AppLogger;

final class ShareContactClickListener implements View.OnClickListener {
    final ConversationActivity activity;

    ShareContactClickListener(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void onClick(View view) {
        AppLogger.logGestureEvent("quickshare attach contact clicked", ConversationActivity.class);
        ConversationActivity.attachContact(this.activity);
        this.activity.inputPanel.closeLowerPanel();
    }
}
