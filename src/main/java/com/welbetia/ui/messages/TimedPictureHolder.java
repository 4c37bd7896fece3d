package com.welbetia.ui.messages;

import android.app.Activity;

import com.welbetia.messages.viewholders.TimedPictureViewHolder;

/**
 * The classic bubble of a timed (hold to view) picture.
 */
public final class TimedPictureHolder extends ClassicBubbleHolder {
    public TimedPictureHolder(Activity activity, boolean incoming, TimedMessageController controller) {
        super(new TimedPictureViewHolder(activity, incoming, controller));
    }
}
