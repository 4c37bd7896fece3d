/*
 * Joins a channel from an invite message. It loads the invite and waits until the invite's
 * existence is known, then either asks the user to confirm in a dialog or sends the join request
 * at once. The confirm listener calls back into sendInvitation with the stored timestamp, so both
 * paths build the same request.
 */
package com.welbetia.ui.activities;

import java.util.UUID;

import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.model.ChannelInvite;
import com.welbetia.model.ChannelConstants.ChannelKind.ChannelScope;
import com.welbetia.model.ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType;
import com.welbetia.model.DataStore.AppRequestFactory;
import com.welbetia.model.Message2;
import com.welbetia.ui.dialogs.ConfirmDialog;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.TriState;

final class ChannelInviteJoinTask implements Task2 {
    final Message2 message;
    final long timestamp;
    final ChannelInviteBubbleListener parent;

    ChannelInviteJoinTask(ChannelInviteBubbleListener channelInviteBubbleListener, Message2 message, long timestamp) {
        this.parent = channelInviteBubbleListener;
        this.message = message;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean run() throws TaskException {
        boolean result = false;
        ChannelInvite invite = this.parent.activity.dataStore.getChannelInvite(this.message.channelId);
        // Returns false while existence is MAYBE; both YES and NO go on to confirm or send.
        if (invite.exists != TriState.MAYBE) {
            if (ChannelUtils.requiresConfirmation()) {
                ConfirmDialog confirmDialog = new ConfirmDialog(this.parent.activity, false);
                confirmDialog.listener = new ChannelJoinConfirmListener(this, invite, confirmDialog);
                confirmDialog.show();
            } else {
                sendInvitation(invite, this.timestamp);
            }
            result = true;
        }
        return result;
    }

    final void sendInvitation(ChannelInvite channelInvite, long timestamp) {
        ChannelScope request = AppRequestFactory.createRequest(channelInvite.channelId, ChannelScopeType.SocialInvitation);
        request.setTimestamp(timestamp);
        // The request id is the channel id with a random UUID appended; for example, channel c1
        // gives c1 followed by the 36 UUID characters.
        String requestId = channelInvite.channelId + UUID.randomUUID().toString();
        request.setRequestId(requestId);
        // The handler is started with the request id before the request is sent through the data
        // store.
        new ChannelInviteJoinHandler(this, this.parent.activity, channelInvite.channelId).start(requestId, this.parent.activity);
        this.parent.activity.dataStore.send(request);
    }
}
