package com.welbetia.ui.messages;

import android.app.Activity;

import com.zennonix.app.Alaska;
import com.welbetia.messages.viewholders.LargeMessageViewHolder;

/**
 * The classic bubble of a large message: its start and a link to read all of it.
 */
public final class LargeMessageHolder extends ClassicBubbleHolder {
    public LargeMessageHolder(Activity activity, boolean incoming) {
        super(new LargeMessageViewHolder(activity, incoming, Alaska.getMainModel()));
    }
}
