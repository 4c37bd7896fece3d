/*
 * Undoes an attachment removal. It clears editing, optionally restores the saved draft text, app
 * thumbnail and app message text, and restores the camera file URI when one was kept. It then
 * shows the preview panel again and refreshes the input panel.
 */
package com.welbetia.ui.activities;

import android.net.Uri;
import android.view.View;

import com.welbetia.model.SharedPhoto;
import com.welbetia.util.UiUtils;

final class UndoRemoveAttachmentListener implements View.OnClickListener {
    final ConversationActivity activity;
    final Uri cameraUri;
    final boolean restoreDraft;

    UndoRemoveAttachmentListener(ConversationActivity conversationActivity, boolean restoreDraft, Uri cameraUri) {
        this.activity = conversationActivity;
        this.restoreDraft = restoreDraft;
        this.cameraUri = cameraUri;
    }

    @Override
    public final void onClick(View view) {
        ConversationActivity.clearEditing(this.activity);
        if (this.restoreDraft) {
            this.activity.messageInput.setText(this.activity.draftText);
            this.activity.appPreviewPanel.getThumbnail().setObservableImage(this.activity.appThumbnailImage);
            this.activity.appMessageText = this.activity.savedAppMessageText;
            UiUtils.resetView(this.activity);
        }
        // A null URI leaves the activity's current camera file URI in place.
        if (this.cameraUri != null) {
            this.activity.cameraFileUri = this.cameraUri;
        }
        ConversationActivity.showPreviewPanel(this.activity);
        // Attachments are disabled only when the shared photo for the context content id has the
        // SharedPhoto type.
        this.activity.inputPanel.setAttachmentsEnabled(this.activity.dataStore.getSharedPhoto(this.activity.contextContentId).type != SharedPhoto.MessageType.SharedPhoto);
        this.activity.inputPanel.refresh();
    }
}
