package com.welbetia.ui.messages;

import android.app.Activity;

import com.zennonix.app.Alaska;
import com.welbetia.messages.viewholders.NewChannelServicePictureHolder;
import com.welbetia.util.image.ImageRecycler;

/**
 * The classic bubble of a channel's picture shared in a chat.
 */
public final class ChannelServicePictureHolder extends ClassicBubbleHolder {
    public ChannelServicePictureHolder(Activity activity, boolean incoming, ImageRecycler imageRecycler) {
        super(new NewChannelServicePictureHolder(activity, Alaska.getMainModel(), imageRecycler, incoming));
    }
}
