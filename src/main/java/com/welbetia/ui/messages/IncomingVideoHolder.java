package com.welbetia.ui.messages;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welbetia.calendar.TransferState;
import com.welbetia.util.image.ImageLoader;

/**
 * The bubble of a video received in a group chat: its thumbnail, duration and caption, and where its download stands (the group screen fetches it on request, or by itself when auto download is on).
 */
public final class IncomingVideoHolder extends GroupVideoHolder {

    public IncomingVideoHolder(Activity activity, ImageLoader imageLoader, MessageActionListener actionListener) {
        super(activity, imageLoader, actionListener);
    }

    @Override
    public BubbleHolder createBubbleHolder(LayoutInflater inflater, ViewGroup parent) {
        return new BubbleHolder.BubbleLayoutWide(inflater, parent);
    }

    /** Shows the video's thumbnail, sized like a picture of the chat. */
    @Override
    protected void onTransferState(TransferState transferState) {
        if (TextUtils.isEmpty(transferState.thumbnailPath)) {
            videoThumbnail.setImageDrawable(null);
            return;
        }
        setViewSize(videoThumbnail, MessageViewHelper.getChatBubbleSize(activity, transferState.thumbnailPath));
        imageLoader.loadImage(transferState.thumbnailPath, videoThumbnail);
    }

    /** A state the holder doesn't know shows none of the status views. */
    @Override
    protected void onDefaultState() {
        visibilityGroup.showOnly();
    }

    /** A tap on a downloaded video plays it. */
    @Override
    protected void onTransferStateDetails(final TransferState transferState, String messageId) {
        if (transferState.status == TransferState.Result.Success && !TextUtils.isEmpty(transferState.path)) {
            videoThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onVideoSelected(transferState.path);
                }
            });
        } else {
            videoThumbnail.setOnClickListener(null);
        }
    }
}
