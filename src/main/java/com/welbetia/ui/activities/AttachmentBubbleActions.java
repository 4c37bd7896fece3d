/*
 * Handles taps on an attachment bubble. Selecting a message stores it on this object and starts a
 * resolve task, which reads the message back from here. Processing or retrying a message sends
 * cancel and app requests through the activity's data store.
 */
package com.welbetia.ui.activities;

import com.welbetia.async.TaskRunner;
import com.welbetia.model.ChannelConstants.ChannelKind.FileTransferCancel;
import com.welbetia.model.DataStore.AppRequestFactory;
import com.welbetia.model.Message2;
import com.welbetia.ui.messages.AttachmentBubble;

final class AttachmentBubbleActions implements AttachmentBubble.MessageActions {
    final ConversationActivity activity;
    /**
     * Holds the latest selected message; it is set before the resolve task starts so the task sees
     * the new value.
     */
    Message2 message;
    private final TaskRunner resolveTask;

    AttachmentBubbleActions(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
        this.resolveTask = new AttachmentResolveTask(this);
    }

    @Override
    public final void onMessageSelected(Message2 message) {
        this.message = message;
        this.resolveTask.start();
    }

    @Override
    public final void processAttachments(Message2 message) {
        // The two checks are independent, so a message with both a transfer id and an app id sends
        // two requests.
        if (!message.fileTransferId.isEmpty()) {
            this.activity.dataStore.send(new FileTransferCancel(message.fileTransferId));
        }
        if (!message.appId.isEmpty()) {
            this.activity.dataStore.send(AppRequestFactory.createAppRequest(message.appId));
        }
    }

    @Override
    public final void onMessageRetry(Message2 message) {
        processAttachments(message);
    }
}
