/*
 * Click handler for a chosen attachment: it clears the activity's current attachment, stores the
 * chosen Uri, refreshes the preview, then closes the input panel's lower panel.
 */
package com.welbetia.ui.activities;

import android.net.Uri;
import android.view.View;

final class AttachmentClickListener implements View.OnClickListener {
    final PrivateConversationActivity activity;
    final Uri uri;

    AttachmentClickListener(PrivateConversationActivity privateConversationActivity, Uri uri) {
        activity = privateConversationActivity;
        this.uri = uri;
    }

    @Override
    public final void onClick(View view) {
        PrivateConversationActivity.clearAttachment(this.activity);
        // A null Uri leaves the attachment cleared, so the click then acts as a plain reset.
        if(uri != null) {
            this.activity.attachmentUri = uri;
        }

        PrivateConversationActivity.updateAttachmentPreview(this.activity);
        this.activity.inputPanel.closeLowerPanel();
    }
}
