/*
 * A chat bubble for a shared video, built as a LinearLayout whose children come from the
 * new_chat_bubble_share_video layout. The constructor inflates that layout, then
 * ButterKnife.bind(this) hands the view to BBMNewShareVideoView_ViewBinding, which fills every
 * @BindView field from the inflated children. Callers reach the thumbnails, progress views, status
 * texts and the accept, decline and cancel buttons only through the getters, and set their content
 * and visibility themselves.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.RoundedObservingImageView;

/**
 * View for the Android implementation of share video presentation.
 */
public class BBMNewShareVideoView extends LinearLayout {

    @BindView(R.id.video_sharing_progressing_view)
    View videoSharingProgressingView;

    @BindView(R.id.small_video_thumbnail)
    RoundedObservingImageView smallVideoThumbnail;

    @BindView(R.id.large_video_thumbnail)
    RoundedObservingImageView largeVideoThumbnail;

    @BindView(R.id.video_sharing_completed_view)
    View videoSharingCompletedView;

    @BindView(R.id.chat_video_play)
    View buttonPlay;

    @BindView(R.id.video_title)
    TextView videoTitle;

    @BindView(R.id.size_info)
    TextView videoSizeInfo;

    @BindView(R.id.progressbar)
    ProgressBar progressBar;

    @BindView(R.id.message_date)
    TextView messageDate;

    @BindView(R.id.message_status)
    ImageView messageStatus;

    @BindView(R.id.video_sharing_status)
    TextView videoSharingStatus;

    @BindView(R.id.button_divider)
    View buttonDivider;

    @BindView(R.id.accept)
    TextView accept;

    @BindView(R.id.decline)
    TextView decline;

    @BindView(R.id.cancel)
    TextView cancel;

    @BindView(R.id.button_decline_accept_container)
    LinearLayout buttonContainer;

    public BBMNewShareVideoView(Context context) {
        // Passes no attribute set and a default style of 0, so only the inflated layout shapes
        // this view.
        super(context, null, 0);
        // Inflating with this as root attaches the layout's children to this view. It must come
        // before binding, because the binding searches this view's subtree and throws for any id
        // not yet there.
        LayoutInflater.from(context).inflate(R.layout.new_chat_bubble_share_video, this);
        // Bind the field annotations with the related views
        ButterKnife.bind(this);

        // Runs after binding, because before it the field is still null.
        largeVideoThumbnail.setLongClickable(true);
    }

    /**
     * Each getter returns the reference set during binding, and returns null once the binding's
     * unbind() has run.
     */
    public View getVideoSharingProgressingView() {
        return videoSharingProgressingView;
    }

    public RoundedObservingImageView getSmallVideoThumbnail() {
        return smallVideoThumbnail;
    }

    public RoundedObservingImageView getLargeVideoThumbnail() {
        return largeVideoThumbnail;
    }

    public View getVideoSharingCompletedView() {
        return videoSharingCompletedView;
    }

    public View getButtonPlay() {
        return buttonPlay;
    }

    public TextView getVideoTitle() {
        return videoTitle;
    }

    public TextView getVideoSizeInfo() {
        return videoSizeInfo;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getMessageDate() {
        return messageDate;
    }

    public ImageView getMessageStatus() {
        return messageStatus;
    }

    public TextView getAccept() {
        return accept;
    }

    public TextView getDecline() {
        return decline;
    }

    public TextView getCancel() {
        return cancel;
    }

    public TextView getVideoSharingStatus() {
        return videoSharingStatus;
    }

    public View getButtonDivider() {
        return buttonDivider;
    }

    public LinearLayout getButtonContainer() {
        return buttonContainer;
    }
}
