/*
 * Connects the voice-note recorder to the conversation screen: a started recording shows the
 * progress, a cancel hides it, and a finished recording is sent as a file to the current
 * conversation before the draft is reset and the progress hidden. This callback never blocks a
 * recording from starting.
 */
package com.welbetia.ui.activities;

import com.zennonix.app.AppLogger;
import com.welbetia.ui.VoiceNoteRecorder;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.File;

final class VoiceNoteCallback implements VoiceNoteRecorder.RecordingCallback {
    final PrivateConversationActivity activity;

    VoiceNoteCallback(PrivateConversationActivity privateConversationActivity) {
        activity = privateConversationActivity;
    }

    @Override
    public final void onVoiceNoteReady(Optional<File> recording) {
        // An absent recording skips the send but still reaches the hide call below, so the
        // progress indicator does not stay shown.
        if (recording.isPresent()) {
            File file = recording.get();
            // A missing file is only logged; the send below still runs with its path.
            if (!file.exists()) {
                AppLogger.logError("Voice note file doesn\'t exist!", new Object[0]);
            }

            String absolutePath = file.getAbsolutePath();
            // Sent with an empty first argument, a one-element recipient list holding this
            // conversation's Uri, and false as the last flag.
            this.activity.chatService.sendFile("", absolutePath, Lists.newArrayList(new String[]{this.activity.conversationUri}), false);
            this.activity.resetVoiceNoteDraft();
        }

        PrivateConversationActivity.hideVoiceNoteProgress(this.activity);
    }

    @Override
    public final void onRecordingStarted() {
        PrivateConversationActivity.showVoiceNoteProgress(this.activity);
    }

    @Override
    public final void onVoiceNoteCancelled() {
        PrivateConversationActivity.hideVoiceNoteProgress(this.activity);
    }

    @Override
    public final boolean canStartRecording(boolean flag) {
        // Always allows recording, whatever flag is passed.
        return true;
    }
}
