/*
 * Runs the follow-up for a selected attachment message. For a file transfer whose share is
 * accepted, it opens the file picker in save mode. For an app message with an accepted transfer,
 * it sends an app request or a partner-app removal. It reads the message from its parent actions
 * object and writes the looked-up transfer onto the activity.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.text.TextUtils;

import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.model.ChannelConstants.ChannelKind.PartnerAppRemoval;
import com.welbetia.model.DataStore.AppRequestFactory;
import com.welbetia.model.FileTransfer;
import com.welbetia.util.TriState;

final class AttachmentResolveTask extends TaskRunner {
    final AttachmentBubbleActions parent;

    AttachmentResolveTask(AttachmentBubbleActions attachmentBubbleActions) {
        super();
        this.parent = attachmentBubbleActions;
    }

    @Override
    protected final boolean runUntilTrue() throws TaskException {
        boolean result = false;
        if (!TextUtils.isEmpty(this.parent.message.fileTransferId)) {
            // The lookup result is stored on the activity even when it is null or not accepted,
            // replacing any earlier transfer.
            this.parent.activity.activeTransfer = this.parent.activity.dataStore.getFileTransfer(this.parent.message.fileTransferId);
            // Returns false unless the share is accepted as YES; MAYBE and NO both stop here.
            if (this.parent.activity.activeTransfer == null || this.parent.activity.activeTransfer.shareAccepted != TriState.YES) {
                return result;
            }
            Intent intent = new Intent(this.parent.activity, FilePickerActivity.class);
            intent.putExtra("extra_save_mode", true);
            intent.putExtra("extra_save_suggested_filename", this.parent.activity.activeTransfer.fileName);
            intent.putExtra("extra_active_file_transfert_id", this.parent.activity.activeTransfer.transferId);
            intent.putExtra("extra_conversation_uri", this.parent.activity.conversationUri);
            // Request code 4 is the code the activity receives with the picker's result.
            this.parent.activity.startActivityForResult(intent, 4);
        } else if (!this.parent.message.appId.isEmpty()) {
            FileTransfer fileTransfer = this.parent.activity.dataStore.findFileTransferByApp(this.parent.message.appId);
            if (fileTransfer == null || fileTransfer.shareAccepted != TriState.YES) {
                return result;
            }
            // Inline transfers get an app request, and any other accepted transfer removes the
            // partner app.
            if (fileTransfer.inline) {
                this.parent.activity.dataStore.send(AppRequestFactory.createAppRequest(this.parent.message.appId));
            } else {
                this.parent.activity.dataStore.send(new PartnerAppRemoval(this.parent.message.appId));
            }
        }
        // This is also reached when the message has neither id, so such a message counts as
        // handled with no action taken.
        return true;
    }
}
