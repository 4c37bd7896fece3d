/*
 * Builds the chat bubble for a timed text message. It mirrors the timed picture bubble but uses
 * its own layout, new_timed_text_chat_bubble, and timed_text ids. The constructor inflates the
 * layout into this LinearLayout and binds seven children via ButterKnife. Callers read them
 * through the getters to show the message, timer, progress, screenshot alert, time and status.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;

public class BBMTimedTextView extends LinearLayout {

    @BindView(R.id.timed_text_duration)
    TextView timedTextDuration;

    @BindView(R.id.timed_text_icon)
    ImageView timedTextIcon;

    @BindView(R.id.timed_text_message)
    TextView timedTextMessage;

    @BindView(R.id.timed_text_progress)
    ProgressBar timedTextProgress;

    /**
     * Spelled Screenshoot here and in the getter, though the id says screenshot; the binding class
     * refers to this exact field name.
     */
    @BindView(R.id.timed_text_screenshot_alert)
    TextView timedTextScreenshootAlert;

    @BindView(R.id.timed_text_status_view)
    ImageView timedTextStatusView;

    @BindView(R.id.timed_text_time_view)
    TextView timedTextTimeView;

    public BBMTimedTextView(Context context) {
        this(context, (byte) 0);
    }

    private BBMTimedTextView(Context context, byte b) {
        this(context, (char) 0);
    }

    /**
     * Inflating before bind is required: the ids live in the inflated layout, so bind on an empty
     * view would throw on the first lookup.
     */
    private BBMTimedTextView(Context context, char c) {
        super(context, null, 0);
        LayoutInflater.from(getContext()).inflate(R.layout.new_timed_text_chat_bubble, this);
        ButterKnife.bind(this);
    }

    public ImageView getTimedTextIcon() {
        return this.timedTextIcon;
    }

    public TextView getTimedTextMessage() {
        return this.timedTextMessage;
    }

    public TextView getTimedTextDuration() {
        return this.timedTextDuration;
    }

    public TextView getTimedTextScreenshootAlert() {
        return this.timedTextScreenshootAlert;
    }

    public ProgressBar getTimedTextProgress() {
        return this.timedTextProgress;
    }

    public TextView getTimedTextTimeView() {
        return this.timedTextTimeView;
    }

    public ImageView getTimedTextStatusView() {
        return this.timedTextStatusView;
    }
}
