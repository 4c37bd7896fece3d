/*
 * Click listener that logs a remove-attachment gesture under the conversation activity's class and
 * then has the activity delete its current attachment.
 */
package com.welbetia.ui.activities;

import android.view.View;

import com.zennonix.app.AppLogger;

final class RemoveAttachmentListener implements View.OnClickListener {

    final GroupConversationActivity activity;

    RemoveAttachmentListener(GroupConversationActivity groupConversationActivity) {
        this.activity = groupConversationActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AppLogger.logGestureEvent("mAttachmentView RemoveAttachment Clicked", GroupConversationActivity.class);
        this.activity.deleteAttachment();
    }
}
