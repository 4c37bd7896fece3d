package com.welbetia.ui.activities;

import com.welbetia.async.TaskRunner;
import com.welbetia.model.Message2;
import com.welbetia.ui.messages.ChannelInviteBubble;

/**
 * Routes invite bubble taps to background tasks.
 */
final class ChannelInviteBubbleListener implements ChannelInviteBubble.ChannelInviteListener {
    final /* synthetic */ ConversationActivity activity;

    ChannelInviteBubbleListener(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void onPreview(Message2 message2) {
        // An empty channel id starts no task, so the tap does nothing.
        if (!message2.channelId.isEmpty()) {
            TaskRunner.run(new ChannelInvitePreviewTask(this, message2));
        }
    }

    @Override
    public final void onJoin(Message2 message2, long timestamp) {
        // Uses the same empty-id guard as preview.
        if (!message2.channelId.isEmpty()) {
            TaskRunner.run(new ChannelInviteJoinTask(this, message2, timestamp));
        }
    }
}
