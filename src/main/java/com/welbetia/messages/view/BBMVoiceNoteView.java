/*
 * Builds the playback cell for a voice note. view_voice_note is inflated into this FrameLayout and
 * five children are bound: the play/pause icon, duration text, progress bar, date text and status
 * icon. The getters hand them out unchanged; getPlayPauseIcon and getVoiceDuration return the
 * fields named playPause and duration.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;

public class BBMVoiceNoteView extends FrameLayout {

    @BindView(R.id.voice_duration)
    TextView duration;

    @BindView(R.id.message_date)
    TextView messageDate;

    @BindView(R.id.message_status)
    ImageView messageStatus;

    @BindView(R.id.play_pause_icon)
    ImageView playPause;

    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    public BBMVoiceNoteView(Context context) {
        this(context, (byte) 0);
    }

    private BBMVoiceNoteView(Context context, byte b) {
        this(context, (char) 0);
    }

    /**
     * Inflate, then bind; in the reverse order bind finds no children and throws.
     */
    private BBMVoiceNoteView(Context context, char c) {
        super(context, null, 0);
        LayoutInflater.from(getContext()).inflate(R.layout.view_voice_note, this);
        ButterKnife.bind(this);
    }

    public ImageView getPlayPauseIcon() {
        return this.playPause;
    }

    public TextView getVoiceDuration() {
        return this.duration;
    }

    public ProgressBar getProgressBar() {
        return this.progressBar;
    }

    public TextView getMessageDate() {
        return this.messageDate;
    }

    public ImageView getMessageStatus() {
        return this.messageStatus;
    }
}
