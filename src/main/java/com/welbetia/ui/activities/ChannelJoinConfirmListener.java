/*
 * Confirm handler for the join dialog. On confirm it sends the join request through the task using
 * the task's timestamp, then closes the dialog.
 */
package com.welbetia.ui.activities;

import com.welbetia.model.ChannelInvite;
import com.welbetia.ui.dialogs.ConfirmDialog;

final class ChannelJoinConfirmListener implements ConfirmDialog.ConfirmListener {
    final ChannelInviteJoinTask parent;
    final ChannelInvite invite;
    final ConfirmDialog dialog;

    ChannelJoinConfirmListener(ChannelInviteJoinTask channelInviteJoinTask, ChannelInvite channelInvite, ConfirmDialog confirmDialog) {
        this.parent = channelInviteJoinTask;
        this.invite = channelInvite;
        this.dialog = confirmDialog;
    }

    @Override
    public final void onConfirm() {
        this.parent.sendInvitation(this.invite, this.parent.timestamp);
        // Dismissal comes after the send, so the dialog stays up while the request is built.
        this.dialog.dismiss();
    }
}
