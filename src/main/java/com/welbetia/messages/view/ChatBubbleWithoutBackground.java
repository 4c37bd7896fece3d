package com.welbetia.messages.view;

import android.content.Context;

/**
 * Same as {@link ChatBubble} but without a background on the content container.
 */
public final class ChatBubbleWithoutBackground extends ChatBubble {
    public ChatBubbleWithoutBackground(Context context, boolean isIncoming) {
        super(context, isIncoming);
    }

    /**
     * This runs from the ChatBubble constructor after super has inflated and bound, which is when
     * contentContainerParent is set.
     */
    @Override
    public final void inflateLayout(Context context, boolean isIncoming) {
        super.inflateLayout(context, isIncoming);
        // Resource id 0 removes the background.
        contentContainerParent.setBackgroundResource(0);
    }
}
