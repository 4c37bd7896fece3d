package com.welbetia.ui.activities;

import com.welbetia.model.ChannelInvite;
import com.welbetia.ui.dialogs.ConfirmDialog;

/**
 * Confirm listener for a channel join prompt.
 */
final class ChannelJoinConfirmListener implements ConfirmDialog.ConfirmListener {
    final /* synthetic */ ChannelInviteJoinTask parent;
    final /* synthetic */ ChannelInvite val$invite;
    final /* synthetic */ ConfirmDialog val$prompt;

    ChannelJoinConfirmListener(ChannelInviteJoinTask channelInviteJoinTask, ChannelInvite channelInvite, ConfirmDialog confirmDialog) {
        this.parent = channelInviteJoinTask;
        this.val$invite = channelInvite;
        this.val$prompt = confirmDialog;
    }

    @Override
    public final void onConfirm() {
        // Sends with the timestamp captured by the outer join task, and only then dismisses the
        // prompt.
        this.parent.sendInvitation(this.val$invite, this.parent.val$timestamp);
        this.val$prompt.dismiss();
    }
}
