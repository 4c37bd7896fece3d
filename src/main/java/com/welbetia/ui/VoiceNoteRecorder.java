/*
 * Records voice notes from the microphone into the app's cache directory and reports them to one
 * RecordingCallback. The record button toggles on whether a MediaRecorder is held. startRecording
 * asks the callback for permission, then creates and starts the recorder. stopRecording and
 * cancelRecording both go through releaseRecorder, which stops and frees the recorder and resets
 * the labels. The recording field holds the output file from start until it is handed on or
 * deleted. Hiding the panel in the middle of a recording cancels it.
 */
package com.welbetia.ui;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;

import java.io.File;
import java.io.IOException;

/**
 * The voice note pane of the chat input: the first tap on its button starts recording from the
 * microphone, the second stops it and hands the recorded file on; cancel throws the recording away.
 */
public class VoiceNoteRecorder extends LowerPanelContent {

    /** Hears the path of each voice note recorded. */
    public interface VoiceNoteActionsListener extends RecordingCallback {
        /**
         * Gets the absolute path of each voice note that stopped with audio in it.
         */
        void onVoiceNoteRecorded(String path);

        @Override
        default void onVoiceNoteReady(Optional<File> voiceNote) {
            if (voiceNote.isPresent()) {
                onVoiceNoteRecorded(voiceNote.get().getAbsolutePath());
            }
        }
    }

    /**
     * Hears the recorder's progress; each screen overrides the events it uses.
     */
    public interface RecordingCallback {
        /**
         * Lets the screen veto a tap on record; startRecording passes true and returns without
         * doing anything when this answers false.
         */
        default boolean canStartRecording(boolean flag) {
            return true;
        }

        default void onRecordingStarted() {
        }

        default void onVoiceNoteReady(Optional<File> voiceNote) {
        }

        default void onVoiceNoteCancelled() {
        }

        default void onVoiceNoteDismissed() {
        }

        default boolean handleBackPressed(boolean pressed) {
            return false;
        }
    }

    private final Button recordButton;
    private final TextView statusView;
    private RecordingCallback recordingCallback;
    private MediaRecorder recorder;
    /**
     * The output file of the current attempt; it is cleared once the file is handed on, deleted or
     * the start fails.
     */
    private File recording;

    public VoiceNoteRecorder(Context context) {
        this(context, null);
    }

    public VoiceNoteRecorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        statusView = new TextView(context);
        statusView.setText(R.string.voice_note_hint);
        recordButton = new Button(context);
        recordButton.setText(R.string.voice_note_record);
        Button cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        layout.addView(statusView);
        layout.addView(recordButton);
        layout.addView(cancelButton);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        recordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRecording();
            }
        });
    }

    /** The screen's listener of the recordings: a RecordingCallback, or a VoiceNoteActionsListener that only wants the file. */
    public void setVoiceNoteActionsListener(RecordingCallback listener) {
        this.recordingCallback = listener;
    }

    private void startRecording() {
        if (recordingCallback != null && !recordingCallback.canStartRecording(true)) {
            return;
        }
        // Each recording gets its own file, named by the current time in milliseconds, with the
        // .m4a suffix matching the MPEG-4/AAC setup below.
        recording = new File(getContext().getCacheDir(), "voice_note_" + System.currentTimeMillis() + ".m4a");
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(recording.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // prepare can throw IOException, and the setters or start can throw RuntimeException,
            // for example without microphone access. The half-built recorder is released and the
            // recorder field stays null, so the next tap starts from scratch.
            AppLogger.logError(e);
            mediaRecorder.release();
            recording = null;
            return;
        }
        // Stored only after start succeeds, so a failed attempt never leaves the panel in its
        // recording state.
        recorder = mediaRecorder;
        recordButton.setText(R.string.voice_note_stop);
        statusView.setText(R.string.voice_note_recording);
        if (recordingCallback != null) {
            recordingCallback.onRecordingStarted();
        }
    }

    private boolean releaseRecorder() {
        boolean recorded = true;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was received, as
            // when stop follows start immediately.
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped right after starting: nothing was recorded
            recorded = false;
        }
        // Released whether or not stop succeeded, and the field is cleared so the next tap starts
        // a new recording.
        recorder.release();
        recorder = null;
        recordButton.setText(R.string.voice_note_record);
        statusView.setText(R.string.voice_note_hint);
        return recorded;
    }

    /** Whether a voice note is being recorded now. */
    public boolean isRecording() {
        return recorder != null;
    }

    public void stopRecording() {
        // Expects a running recorder, which the record button's toggle ensures. When stop failed,
        // the callback gets an absent Optional instead of the file.
        boolean recorded = releaseRecorder();
        File file = recorded ? recording : null;
        recording = null;
        if (recordingCallback != null) {
            recordingCallback.onVoiceNoteReady(Optional.fromNullable(file));
        }
    }

    private void cancelRecording() {
        if (recorder != null) {
            releaseRecorder();
        }
        // The partial file is removed; a failed delete is only logged, and the cancel still goes
        // ahead.
        if (recording != null && !recording.delete()) {
            AppLogger.logWarning("voice note not deleted: " + recording);
        }
        recording = null;
        if (recordingCallback != null) {
            recordingCallback.onVoiceNoteCancelled();
        }
    }

    @Override
    public void hide() {
        // Cancels only an active recording, so the callback hears onVoiceNoteCancelled and the
        // file is discarded before the panel goes away.
        if (recorder != null) {
            cancelRecording();
        }
        super.hide();
    }
}
