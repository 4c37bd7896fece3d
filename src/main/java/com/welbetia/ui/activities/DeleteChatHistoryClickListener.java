/*
 * Handles the positive button of the delete-chat-history confirmation dialog. It logs the tap,
 * closes the confirmation and sends a DeleteChatHistoryRequest to the main model. It then shows a
 * progress dialog, which ChatHistoryDeletedRunnable closes after a fixed delay.
 */
package com.welbetia.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.model.ChannelConstants;

final class DeleteChatHistoryClickListener implements DialogInterface.OnClickListener {
    private final SettingsChatsActivity activity;

    DeleteChatHistoryClickListener(final SettingsChatsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppLogger.logGestureEvent(
                "onDeleteChatHistoryClicked Dialog RightButton Clicked", SettingsChatsActivity.class);
        dialog.dismiss();
        Alaska.getMainModel().send(new ChannelConstants.ChannelKind.DeleteChatHistoryRequest());

        ProgressDialog progressDialog = ProgressDialog.show(
                activity,
                null,
                activity.getResources().getString(R.string.settings_activity_deleting_chat_history));

        Handler handler = new Handler();
        // The progress dialog closes on a fixed 3000 ms timer, not on any reply to the request;
        // new Handler() binds to the looper of the thread running this click.
        handler.postDelayed(new ChatHistoryDeletedRunnable(activity, progressDialog), 3000);

    }
}
