/*
 * Runnable that closes the progress dialog it was given and then shows the
 * settings_activity_chat_history_deleted string as a toast on the activity passed in.
 */
package com.welbetia.ui.activities;

import android.app.Dialog;

import com.zennonix.app.R;
import com.welbetia.util.UiUtils;

final class ChatHistoryDeletedRunnable implements Runnable {
    private final SettingsChatsActivity activity;

    private final Dialog dialog;

    ChatHistoryDeletedRunnable(final SettingsChatsActivity activity, final Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.dismiss();
        UiUtils.showToast(activity,
                activity.getString(R.string.settings_activity_chat_history_deleted));
    }
}
