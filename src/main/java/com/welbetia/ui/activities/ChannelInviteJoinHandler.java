/*
 * Join handler created by the invite join task. It shows its messages as short toasts and does
 * nothing on completion.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.widget.Toast;

import com.welbetia.ui.actions.ChannelJoinHandler;
import com.welbetia.util.UiUtils;

final class ChannelInviteJoinHandler extends ChannelJoinHandler {
    final ChannelInviteJoinTask parent;

    ChannelInviteJoinHandler(ChannelInviteJoinTask channelInviteJoinTask, Activity activity, String channelId) {
        super(activity, channelId, true);
        this.parent = channelInviteJoinTask;
    }

    @Override
    public final void onComplete() {
    }

    @Override
    public final void showMessage(int messageId) {
        // Reaches the activity through the task and its bubble listener, and uses the application
        // context for the toast.
        UiUtils.showToast(this.parent.parent.activity.getApplicationContext(), this.parent.parent.activity.getString(messageId), Toast.LENGTH_SHORT);
    }
}
