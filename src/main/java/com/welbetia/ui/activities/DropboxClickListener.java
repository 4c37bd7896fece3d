package com.welbetia.ui.activities;

import android.view.View;

import com.zennonix.app.AppLogger;

final class DropboxClickListener implements View.OnClickListener {
    final ConversationActivity activity;

    DropboxClickListener(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void onClick(View view) {
        AppLogger.logGestureEvent("quickshare attach dropbox file", ConversationActivity.class);
        // Launches the Dropbox chooser for a preview link. Unlike the other quick share items,
        // this leaves the panel open.
        this.activity.dropboxChooser.forResultType(com.dropbox.chooser.android.DbxChooser.ResultType.PREVIEW_LINK).launch(this.activity, 8);
    }
}
