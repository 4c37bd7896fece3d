package com.welbetia.ui.messages;

import android.app.Activity;

import com.zennonix.app.Alaska;
import com.welbetia.messages.viewholders.NewChannelPostMessageHolder;

/**
 * The classic bubble of a channel post shared in a chat.
 */
public final class ChannelPostBubble extends ClassicBubbleHolder {
    public ChannelPostBubble(Activity activity, boolean incoming) {
        super(new NewChannelPostMessageHolder(activity, Alaska.getMainModel(), incoming));
    }
}
