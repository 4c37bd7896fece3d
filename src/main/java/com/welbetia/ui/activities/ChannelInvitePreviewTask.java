/*
 * Opens the channel preview screen for an invite message once the invite's existence is known. It
 * uses the social-invitation scope and no post action.
 */
package com.welbetia.ui.activities;

import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.model.ChannelInvite;
import com.welbetia.model.ChannelConstants.ChannelKind.ChannelScope.ChannelScopeType;
import com.welbetia.model.Message2;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.TriState;

final class ChannelInvitePreviewTask implements Task2 {
    final Message2 message;
    final ChannelInviteBubbleListener parent;

    ChannelInvitePreviewTask(ChannelInviteBubbleListener channelInviteBubbleListener, Message2 message) {
        this.parent = channelInviteBubbleListener;
        this.message = message;
    }

    @Override
    public final boolean run() throws TaskException {
        boolean result = false;
        ChannelInvite invite = this.parent.activity.dataStore.getChannelInvite(this.message.channelId);
        // Stays false while existence is MAYBE. An invite marked NO still opens the preview, since
        // only MAYBE is checked.
        if (invite.exists != TriState.MAYBE) {
            ChannelUtils.openChannelPreview(this.parent.activity, invite.channelId, false, com.google.common.base.Optional.of(ChannelScopeType.SocialInvitation), PreviewChannelActivity.PostActionType.NONE, false);
            result = true;
        }
        return result;
    }
}
