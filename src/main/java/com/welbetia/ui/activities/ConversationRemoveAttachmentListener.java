/*
 * Logs the remove-attachment gesture, then passes the activity to its static removeAttachment
 * helper, matching the other logging remove listener.
 */
package com.welbetia.ui.activities;

import android.view.View;

import com.zennonix.app.AppLogger;

final class ConversationRemoveAttachmentListener implements View.OnClickListener {
    final ConversationActivity activity;

    ConversationRemoveAttachmentListener(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void onClick(View view) {
        AppLogger.logGestureEvent("mAttachmentView RemoveAttachment Clicked", ConversationActivity.class);
        ConversationActivity.removeAttachment(this.activity);
    }
}
