package com.welbetia.ui.activities;

import com.zennonix.app.AppLogger;
import com.welbetia.ui.VoiceNoteRecorder;
import com.google.b.a.i;
import com.google.b.c.ac;

import java.io.File;

final class VoiceNoteCallback implements VoiceNoteRecorder.RecordingCallback {
    final PrivateConversationActivity activity;

    VoiceNoteCallback(PrivateConversationActivity privateConversationActivity) {
        activity = privateConversationActivity;
    }

    @Override
    public final void onRecordingFinished(i<File> recording) {
        if (recording.b()) {
            File file = recording.c();
            // A missing file is only logged, and its path is still sent.
            if (!file.exists()) {
                AppLogger.logError("Voice note file doesn\'t exist!", new Object[0]);
            }

            String absolutePath = file.getAbsolutePath();
            PrivateConversationActivity conversationActivity = this.activity;
            conversationActivity.messageSender.sendMessage("", absolutePath, ac.a(new String[]{conversationActivity.conversationUri}), false);
            // The draft is reset only after a recording has been handed to the sender.
            this.activity.resetVoiceNoteDraft();
        }

        // Progress is hidden whether or not a recording was delivered.
        PrivateConversationActivity.hideVoiceNoteProgress(this.activity);
    }

    @Override
    public final void onRecordingStarted() {
        PrivateConversationActivity.showVoiceNoteProgress(this.activity);
    }

    @Override
    public final void onRecordingCancelled() {
        PrivateConversationActivity.hideVoiceNoteProgress(this.activity);
    }

    @Override
    public final boolean canStartRecording(boolean flag) {
        // Recording is always allowed, and the flag is ignored.
        return true;
    }
}
