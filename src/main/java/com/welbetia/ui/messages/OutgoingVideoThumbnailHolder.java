package com.welbetia.ui.messages;

import android.app.Activity;

/**
 * The classic bubble of a sent video: its thumbnail, opened on tap.
 */
public final class OutgoingVideoThumbnailHolder extends ClassicBubbleHolder {
    public OutgoingVideoThumbnailHolder(Activity activity, MessageListener2 listener) {
        super(new VideoChatViewHolder(activity, false, listener));
    }
}
