package com.welbetia.ui.messages;

import com.welbetia.async.Result;
import com.welbetia.model.Message2;
import com.welbetia.ui.activities.ChatActivityConfig.BubbleSide;

/**
 * One row of a group chat's message list: the message with how its bubble is drawn (grouping with
 * its visible neighbours, side/colours), the group it belongs to and the text scale of the screen.
 */
public final class DecoratedMessage {
    public final Message2 message;
    /** The bubble joins the one above it (same sender, close in time): no tail, no sender. */
    public final boolean mergeWithBubbleBefore;
    /** No later visible message joins this bubble's group. */
    public final boolean isGroupEnd;
    /** Only the first bubble of a group shows the sender's photo. */
    public final boolean hideMessagePhoto;
    /** The uri of the group whose conversation holds the message. */
    public final String conversationUri;
    /** The same uri, under the names the view holders use. */
    public final String conversation;
    public final String groupUri;
    public final String groupId;
    public final BubbleSide bubbleSide;
    /** The same side, under the name the video holder uses. */
    public final BubbleSide displayOptions;
    /** Text scale of the conversation (font size setting / pinch zoom). */
    public final Result<Float> textScale;
    public final Result<Float> fontScale;

    public DecoratedMessage(Message2 message, boolean mergeWithBubbleBefore, boolean groupedWithNext, String conversationUri,
            BubbleSide bubbleSide, Result<Float> textScale) {
        this.message = message;
        this.mergeWithBubbleBefore = mergeWithBubbleBefore;
        this.isGroupEnd = !groupedWithNext;
        this.hideMessagePhoto = mergeWithBubbleBefore;
        this.conversationUri = conversationUri;
        this.conversation = conversationUri;
        this.groupUri = conversationUri;
        this.groupId = conversationUri;
        this.bubbleSide = bubbleSide;
        this.displayOptions = bubbleSide;
        this.textScale = textScale;
        this.fontScale = textScale;
    }
}
