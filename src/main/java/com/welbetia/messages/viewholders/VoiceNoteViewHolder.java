/*
 * Shows a voice note in a chat bubble and ties it to the shared audio player supplied by a
 * VoiceNoteAdapter. createContentView builds the view, a BackgroundTask that copies the player
 * state into the view, and the click handlers. bindContent then records the voice note id and
 * duration, resets the icon, the progress and the duration text, and triggers the task. A click
 * runs a Task2 that looks up the Appointment for the bound id and loads it into the player. The
 * click and the update task both rely on the fields written by the latest bindContent.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.messages.view.BBMVoiceNoteView;
import com.welbetia.model.Appointment;
import com.welbetia.model.Message2;
import com.welbetia.ui.adapters.VoiceNoteAdapter;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.util.TriState;
import com.welbetia.util.VoicePlayerState;

import java.util.Collections;
import java.util.List;

/**
 * {@link ChatBubbleViewHolder} type for displaying {@link com.welbetia.messages.view.BBMVoiceNoteView}s
 * Also provides a concrete constructor
 */
public final class VoiceNoteViewHolder extends ChatBubbleViewHolder {

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // Built with getActivity() as the context rather than the inflater's context.
        voiceNoteView = new BBMVoiceNoteView(getActivity());
        // Compares the player's current id with this holder's id to decide whether this bubble
        // shows live playback or a stopped state.
        updateTask = new BackgroundTask() {
            // Syncs the play/pause icon, duration and progress with the player state
            @Override
            protected final void run() throws TaskException {
                if (voiceNoteSource != null && voiceNoteSource.getAudioPlayer().get() != null) {
                    VoicePlayerState ps = voiceNoteSource.getAudioPlayer().get();
                    if (ps != null) {
                        String currentId = ps.currentId.get();
                        // This is the note being played: the icon follows the playing flag, and
                        // the elapsed position drives both the text and the progress bar. Example:
                        // position 65000 gives minutes 1, seconds 5.
                        if (TextUtils.equals(voiceNoteId, currentId)) {
                            final boolean playing = ps.playing.get();
                            final int position = ps.position.get();
                            if (playing) {
                                voiceNoteView.getPlayPauseIcon().setImageResource(R.drawable.ic_audio_pause);
                            } else {
                                voiceNoteView.getPlayPauseIcon().setImageResource(R.drawable.ic_audio_play);
                            }
                            voiceNoteView.getVoiceDuration().setText(formatDuration(getActivity(), position));
                            voiceNoteView.getProgressBar().setProgress(position);
                        } else {
                            // Not us
                            voiceNoteView.getPlayPauseIcon().setImageResource(R.drawable.ic_audio_play);
                            // Another note, or none, is active, so the icon and progress reset;
                            // the duration text keeps what bindContent set.
                            voiceNoteView.getProgressBar().setProgress(0);
                        }
                    }
                }
            }
        };

        voiceNoteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskRunner.run(new Task2() {
                    @Override
                    public boolean run() throws TaskException {
                        // Nothing has been bound yet, so the task just finishes.
                        if (TextUtils.isEmpty(voiceNoteId)) {
                            return true;
                        }
                        Appointment appt = Alaska.getMainModel().getAppointment(voiceNoteId);
                        // MAYBE returns false and loads nothing. NO only logs and finishes.
                        if (appt.availability == TriState.MAYBE) {
                            return false;
                        }
                        if (appt.availability == TriState.NO) {
                            AppLogger.logDebug("Voice note does not exist");
                            return true;
                        }
                        if (voiceNoteSource != null && voiceNoteSource.getAudioPlayer().get() != null) {
                            VoicePlayerState ps = voiceNoteSource.getAudioPlayer().get();
                            // Loads the appointment together with the duration recorded by the
                            // last bindContent.
                            ps.load(appt, durationMs);
                        }
                        return true;
                    }

                });
            }
        });
        voiceNoteView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press opens the activity's context menu for this view instead of starting
                // playback.
                getActivity().openContextMenu(v);
                return true;
            }
        });
        return voiceNoteView;
    }

    /** Reusable voice note view */
    BBMVoiceNoteView voiceNoteView;
    /**
     * Given in the constructor and null-checked before each use, so a holder without a source
     * never touches the player.
     */
    VoiceNoteAdapter voiceNoteSource;
    /**
     * Written by bindContent; read by the update task and the click task.
     */
    String voiceNoteId;
    /**
     * Milliseconds, from the last bind; it is both the progress bar maximum and the length passed
     * to load.
     */
    int durationMs;
    /**
     * Created in createContentView and triggered at the end of each bind.
     */
    BackgroundTask updateTask;

    /**
     * Create a new {@code VoiceNoteViewHolder}
     */
    public VoiceNoteViewHolder(final Activity context, final VoiceNoteAdapter voiceNoteSource, final boolean outgoing) {
        super(context, outgoing);

        this.voiceNoteSource = voiceNoteSource;
    }

    @Override
    public final boolean hidesDateTime() {
        return true;
    }

    @Override
    public final TextView getDateView() {
        return voiceNoteView.getMessageDate();
    }

    @Override
    public final ImageView getStatusIcon() {
        return voiceNoteView.getMessageStatus();
    }

    @Override
    public final void bindContent(final MessageItem item) {
        Message2 message = item.message;
        // With no voice note id, the method returns before touching any field or view, so the
        // previous binding stays in place.
        if (TextUtils.isEmpty(message.voiceNoteId)) {
            return;
        }
        // If the avatar will be shown, remove status icon from the voice note view
        if (showAvatar) {
            voiceNoteView.getMessageStatus().setVisibility(View.GONE);
        } else {
            voiceNoteView.getMessageStatus().setVisibility(View.VISIBLE);
        }

        // Scale play/pause icon size
        float scale = item.textScale.get();
        if (scale != 1) {
            Resources res = voiceNoteView.getPlayPauseIcon().getResources();
            final int defaultIconSize = res.getDimensionPixelSize(R.dimen.inline_voice_note_play_icon_size);
            ViewGroup.LayoutParams p = voiceNoteView.getPlayPauseIcon().getLayoutParams();
            // The scale is clamped to the range 1 to 2 before rounding. Example: a 48 px default
            // at scale 1.5 gives 72, at 0.8 gives 48, and at 3 gives 96.
            final int scaledSize = Math.round(defaultIconSize * Math.max(1, Math.min(2, scale)));
            p.height = scaledSize;
            p.width = scaledSize;
            voiceNoteView.getPlayPauseIcon().setLayoutParams(p);
        }

        voiceNoteId = message.voiceNoteId;
        if (!TextUtils.isEmpty(voiceNoteId)) {
            Appointment appt = Alaska.getMainModel().getAppointment(voiceNoteId);
            durationMs = VoicePlayerState.getDurationMs(appt);
            // Using the duration as the maximum lets player positions feed the progress bar
            // unchanged.
            voiceNoteView.getProgressBar().setMax(durationMs);
            voiceNoteView.getPlayPauseIcon().setImageResource(R.drawable.ic_audio_play);
            voiceNoteView.getVoiceDuration().setText(formatDuration(getActivity(), durationMs));
            // Runs the sync right away so that, if this note is the one playing, the defaults just
            // set give way to live state.
            updateTask.trigger();
        }
    }

    // Duration is in ms - Show minutes:seconds of voice note duration
    static String formatDuration(final Context c, final int duration) {
        int totalMs = duration;
        // Integer division drops leftover milliseconds. Example: 125000 gives 125 seconds, so
        // minutes 2 and seconds 5.
        int minutes = totalMs / 1000 / 60;
        int seconds = totalMs / 1000 % 60;
    	return c.getString(R.string.voice_note_duration, minutes, seconds);

    }

    @Override
    public final void onRecycle() {
    }

    @Override
    public final List<View> getViews() {
        // Only the bubble container is reported as this holder's view.
        return Collections.singletonList(bubble.container);
    }
}
