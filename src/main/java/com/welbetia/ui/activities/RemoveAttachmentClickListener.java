/*
 * Click handler for the remove control on the attachment view: it logs the gesture, then has the
 * conversation activity drop its current attachment through the static removeAttachment helper.
 */
package com.welbetia.ui.activities;

import android.view.View;

import com.zennonix.app.AppLogger;

final class RemoveAttachmentClickListener implements View.OnClickListener {
    final PrivateConversationActivity activity;

    RemoveAttachmentClickListener(PrivateConversationActivity privateConversationActivity) {
        activity = privateConversationActivity;
    }

    @Override
    public final void onClick(View view) {
        AppLogger.logGestureEvent("mAttachmentView RemoveAttachment Clicked", PrivateConversationActivity.class);
        PrivateConversationActivity.removeAttachment(this.activity);
    }
}
