package com.welbetia.ui.messages;

import com.welbetia.async.Result;
import com.welbetia.model.Conversation2;
import com.welbetia.model.Message2;
import com.welbetia.ui.activities.ChatActivityConfig.BubbleSide;

/**
 * One row of the message list: the message with how its bubble is drawn (grouping with its
 * neighbours, side/colour, whether the sender is named) and the text scale of the screen. A row
 * whose message is not visible gets the empty item (no message).
 */
public final class MessageItem {
    /** Sender colour of an incoming bubble in a multi-person chat. */
    public static final class SenderInfo {
        public final int colorIndex;

        SenderInfo(int colorIndex) {
            this.colorIndex = colorIndex;
        }
    }

    public final Message2 message;
    /** The bubble joins the one above it (same sender, close in time). */
    public final boolean mergeWithBubbleBefore;
    /** The bubble joins the one below it. */
    public final boolean mergeWithBubbleAfter;
    public final boolean multiPerson;
    public final boolean showSender;
    public final boolean outgoing;
    /** Only the first bubble of a group shows the sender's photo. */
    public final boolean hidePhoto;
    public final BubbleSide bubbleSide;
    /** The same side, under the names the view holders use. */
    public final BubbleSide textStyle;
    public final BubbleSide viewHolder;
    public final SenderInfo senderInfo;
    /** Text scale of the conversation (font size setting / pinch zoom). */
    public final Result<Float> textScale;
    public final Result<Float> bodyScale;
    public final Result<Float> fontScale;
    public final Result<Float> scaleFactor;
    /** The side under the names the classic holders use (text colours, search highlight). */
    public final BubbleSide side;
    public final BubbleSide searchContext;
    /** The chat has one other person: the delivery status shows its single-recipient form. */
    public final boolean statusInfo;
    /** The multi-person and show-sender flags under the names the picture holder copies. */
    public final boolean groupInfo;
    public final boolean bubbleInfo;
    /** The bubble is part of a run of bubbles (joins the one above or below). */
    public final boolean grouped;
    /** Only the last bubble of a run shows its time and status. */
    public final boolean showDetails;
    /** The read state the status icon of an incoming message shows. */
    public final Conversation2 statusContext;

    public MessageItem() {
        this(null, false, false, false, false, BubbleSide.INCOMING, null);
    }

    public MessageItem(Message2 message, boolean mergeWithBubbleBefore, boolean mergeWithBubbleAfter, boolean multiPerson,
            boolean showSender, BubbleSide bubbleSide, Result<Float> textScale) {
        this.message = message;
        this.mergeWithBubbleBefore = mergeWithBubbleBefore;
        this.mergeWithBubbleAfter = mergeWithBubbleAfter;
        this.multiPerson = multiPerson;
        this.showSender = showSender;
        this.outgoing = bubbleSide == BubbleSide.OUTGOING;
        this.hidePhoto = mergeWithBubbleBefore;
        this.bubbleSide = bubbleSide;
        this.textStyle = bubbleSide;
        this.viewHolder = bubbleSide;
        this.senderInfo = new SenderInfo(bubbleSide.headerColorRes);
        this.textScale = textScale;
        this.bodyScale = textScale;
        this.fontScale = textScale;
        this.scaleFactor = textScale;
        this.side = bubbleSide;
        this.searchContext = bubbleSide;
        this.statusInfo = !multiPerson;
        this.groupInfo = multiPerson;
        this.bubbleInfo = showSender;
        this.grouped = mergeWithBubbleBefore || mergeWithBubbleAfter;
        this.showDetails = !mergeWithBubbleAfter;
        this.statusContext = new Conversation2();
        this.statusContext.read = message != null && message.deliveryState == Message2.DeliveryState.Read;
        this.statusContext.read = this.statusContext.read;
    }
}
