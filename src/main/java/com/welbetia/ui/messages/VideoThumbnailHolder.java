package com.welbetia.ui.messages;

import android.app.Activity;

/**
 * The classic bubble of a received video: its thumbnail, opened or downloaded on tap.
 */
public final class VideoThumbnailHolder extends ClassicBubbleHolder {
    public VideoThumbnailHolder(Activity activity, MessageListener2 listener) {
        super(new VideoChatViewHolder(activity, true, listener));
    }
}
