/*
 * Removes the attachment from the conversation activity on click, without logging a gesture event
 * first.
 */
package com.welbetia.ui.activities;

import android.view.View;

final class SilentRemoveAttachmentListener implements View.OnClickListener {
    final ConversationActivity activity;

    SilentRemoveAttachmentListener(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void onClick(View view) {
        ConversationActivity.removeAttachment(this.activity);
    }
}
