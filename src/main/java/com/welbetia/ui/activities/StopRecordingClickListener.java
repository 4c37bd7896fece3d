/*
 * Stops an ongoing recording in the conversation activity on click; when the activity reports no
 * recording, the click does nothing.
 */
package com.welbetia.ui.activities;

import android.view.View;

final class StopRecordingClickListener implements View.OnClickListener {
    final ConversationActivity activity;

    StopRecordingClickListener(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void onClick(View view) {
        if (ConversationActivity.isRecording(this.activity)) {
            ConversationActivity.stopRecording(this.activity);
        }
    }
}
