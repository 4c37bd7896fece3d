/*
 * A video message bubble that inflates its layout, binds its controls and registers four of them
 * plus the duration container in one visibility group. Each show method passes exactly one of the
 * play, download, reload or progress views to the group together with the duration container, so
 * the callers pick the state. The status container sits outside the group and its visibility is
 * set directly. Getters expose the thumbnail, the date text and the status icon, so callers can
 * fill them.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.RoundedObservingImageView;
import com.welbetia.util.VisibilityUtils;

import java.util.Arrays;

/***
 * Video message drawing view for chat bubble.
 */
public class NewVideoChatBubbleView extends FrameLayout {

    @BindView(R.id.chat_video_play) View buttonPlay;

    @BindView(R.id.chat_video_not_downloaded) View buttonDownload;

    @BindView(R.id.chat_video_reload) View buttonReload;

    @BindView(R.id.chat_video_thumbnail) RoundedObservingImageView imageThumbnail;

    @BindView(R.id.infinite_progress) View progressBar;

    @BindView(R.id.message_date) TextView textMessageDate;

    @BindView(R.id.container_status) ViewGroup containerStatus;

    @BindView(R.id.container_video_time) ViewGroup containerVideoTime;

    @BindView(R.id.chat_video_duration) TextView chatVideoDuration;

    @BindView(R.id.chat_video_status) ImageView chatVideoStatus;

    /**
     * Visibility group that manages state for play/download/reload/progress UI elements.
     */
    private final VisibilityUtils.VisibilityGroup visibilityGroup = new VisibilityUtils.VisibilityGroup();

    public NewVideoChatBubbleView(Context context) {
        // Only the context is taken; no attributes or default style are applied.
        super(context, null, 0);
        LayoutInflater.from(context).inflate(R.layout.new_chat_bubble_video, this);
        // Binding must follow inflation, because the visibility group below is built from the
        // bound fields and would otherwise receive nulls.
        ButterKnife.bind(this);

        // Long clicks on the thumbnail are enabled explicitly, so a long-press listener can fire
        // on it.
        imageThumbnail.setLongClickable(true);
        // The duration container is registered with the group and passed to every showOnly call
        // below, so it is kept alongside whichever control is chosen.
        visibilityGroup.setViews(Arrays.asList(
                buttonPlay,
                buttonDownload,
                buttonReload,
                progressBar,
                containerVideoTime
        ));
    }

    /**
     * Shows only download button
     */
    public final void showDownload() {
        // Download state: the download view and the duration container are the views passed to the
        // group.
        visibilityGroup.showOnly(buttonDownload, containerVideoTime);
    }

    /**
     * Shows only progress bar
     */
    public final void showProgress() {
        visibilityGroup.showOnly(progressBar, containerVideoTime);
    }

    /**
     * Shows only play button
     */
    public final void showPlay() {
        visibilityGroup.showOnly(buttonPlay, containerVideoTime);
    }

    /**
     * Shows only the reload failed icon
     */
    public final void showReload() {
        visibilityGroup.showOnly(buttonReload, containerVideoTime);
    }

    /**
     * Wrapper for the containerStatus setVisibility method.
     */
    public void setContainerStatusVisibility(int visibility) {
        // containerStatus is not in the visibility group, so the show methods never change it;
        // only this call does.
        containerStatus.setVisibility(visibility);
    }


    public RoundedObservingImageView getImageThumbnail() {
        return imageThumbnail;
    }

    public TextView getTextMessageDate() {return textMessageDate;}

    public void setDuration(String duration) {
        chatVideoDuration.setText(duration);
    }

    public ImageView getMessageStatusView() {
        return chatVideoStatus;
    }
}
