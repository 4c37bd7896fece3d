/*
 * Relays voice note recorder callbacks to the conversation activity. A finished recording is sent
 * as a file to this conversation, and finishing, cancelling or back presses are passed to the
 * activity's static helpers.
 */
package com.welbetia.ui.activities;

import com.zennonix.app.AppLogger;
import com.welbetia.ui.VoiceNoteRecorder;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.File;

final class ConversationVoiceNoteListener implements VoiceNoteRecorder.RecordingCallback {
    final ConversationActivity activity;

    ConversationVoiceNoteListener(ConversationActivity conversationActivity) {
        this.activity = conversationActivity;
    }

    @Override
    public final void onVoiceNoteReady(Optional<File> voiceNote) {
        if (voiceNote.isPresent()) {
            File file = voiceNote.get();
            // A missing file is only logged; the send below still goes ahead with its path.
            if (!file.exists()) {
                AppLogger.logError("Voice note file doesn't exist!");
            }
            this.activity.dataStore.sendFile("", file.getAbsolutePath(), Lists.newArrayList(new String[]{this.activity.conversationUri}), false);
        }
        // Runs whether or not a file came back, so an empty result also ends the voice note.
        ConversationActivity.finishVoiceNote(this.activity);
    }

    @Override
    public final void onVoiceNoteCancelled() {
        ConversationActivity.cancelVoiceNote(this.activity);
        // Only cancellation also closes the lower input panel.
        this.activity.inputPanel.closeLowerPanel();
    }

    @Override
    public final void onVoiceNoteDismissed() {
        ConversationActivity.finishVoiceNote(this.activity);
    }

    @Override
    public final boolean handleBackPressed(boolean pressed) {
        return ConversationActivity.handleRecordingBack(this.activity, pressed);
    }
}
