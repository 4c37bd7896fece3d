/*
 * Builds the chat bubble for a timed picture message by inflating new_timed_picture_chat_bubble
 * into a LinearLayout and binding seven children: icon, message, duration, progress bar,
 * screenshot alert, status icon and time text. BBMTimedPictureView_ViewBinding sets the fields
 * during the constructor's bind call, and each getter then returns one of them unchanged.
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

public class BBMTimedPictureView extends LinearLayout {

    @BindView(R.id.timed_picture_duration)
    TextView timedPictureDuration;

    @BindView(R.id.timed_picture_icon)
    ImageView timedPictureIcon;

    @BindView(R.id.timed_picture_message)
    TextView timedPictureMessage;

    @BindView(R.id.timed_picture_progress)
    ProgressBar timedPictureProgress;

    /**
     * The field and its getter keep the spelling Screenshoot while the layout id is
     * timed_picture_screenshot_alert. Renaming the field means changing its binding class too.
     */
    @BindView(R.id.timed_picture_screenshot_alert)
    TextView timedPictureScreenshootAlert;

    @BindView(R.id.timed_picture_status_view)
    ImageView timedPictureStatusView;

    @BindView(R.id.timed_picture_time_view)
    TextView timedPictureTimeView;

    public BBMTimedPictureView(Context context) {
        this(context, (byte) 0);
    }

    private BBMTimedPictureView(Context context, byte b) {
        this(context, (char) 0);
    }

    /**
     * super receives null attributes and style 0, so no XML attributes apply to the outer layout
     * itself.
     */
    private BBMTimedPictureView(Context context, char c) {
        super(context, null, 0);
        LayoutInflater.from(getContext()).inflate(R.layout.new_timed_picture_chat_bubble, this);
        ButterKnife.bind(this);
    }

    public ImageView getTimedPictureIcon() {
        return this.timedPictureIcon;
    }

    public TextView getTimedPictureMessage() {
        return this.timedPictureMessage;
    }

    public TextView getTimedPictureDuration() {
        return this.timedPictureDuration;
    }

    public TextView getTimedPictureScreenshootAlert() {
        return this.timedPictureScreenshootAlert;
    }

    public ProgressBar getTimedPictureProgress() {
        return this.timedPictureProgress;
    }

    public TextView getTimedPictureTimeView() {
        return this.timedPictureTimeView;
    }

    public ImageView getTimedPictureStatusView() {
        return this.timedPictureStatusView;
    }
}
