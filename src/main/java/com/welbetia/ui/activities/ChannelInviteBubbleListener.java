/*
 * Routes preview and join taps on a channel invite bubble to tasks that are built with this
 * listener so they can reach the activity. Messages with an empty channel id are ignored.
 */
package com.welbetia.ui.activities;

import com.welbetia.async.TaskRunner;
import com.welbetia.model.Message2;
import com.welbetia.ui.messages.ChannelInviteBubble;

final class ChannelInviteBubbleListener implements ChannelInviteBubble.ChannelInviteListener {
    final ConversationActivity activity;

    ChannelInviteBubbleListener(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void onPreview(Message2 message) {
        if (!message.channelId.isEmpty()) {
            TaskRunner.run(new ChannelInvitePreviewTask(this, message));
        }
    }

    @Override
    public final void onJoin(Message2 message, long timestamp) {
        // The timestamp is passed through unchanged and is later set on the join request.
        if (!message.channelId.isEmpty()) {
            TaskRunner.run(new ChannelInviteJoinTask(this, message, timestamp));
        }
    }
}
