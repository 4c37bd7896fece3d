package com.welbetia.ui.messages;

import android.app.Activity;

import com.welbetia.messages.viewholders.TimedTextViewHolder;

/**
 * The classic bubble of a timed (hold to view) text message.
 */
public final class TimedTextHolder extends ClassicBubbleHolder {
    public TimedTextHolder(Activity activity, boolean incoming, TimedMessageController controller) {
        super(new TimedTextViewHolder(activity, incoming, controller));
    }
}
