package com.welbetia.ui.messages;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.Message2;
import com.welbetia.ui.activities.ChatActivityConfig.BubbleSide;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.image.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The frame of a chat bubble of the classic look: the sender's name on top, the holder's own
 * content (inflated into the frame) and the time and delivery status below. The background and the
 * colours of the registered text views follow the bubble side of the bound message. Incoming
 * bubbles use the wide frame (left), outgoing ones the narrow frame (right).
 */
public abstract class BubbleHolder {

    private final View view;
    private final View frame;
    private final ViewGroup content;
    private final TextView senderView;
    private final TextView dateView;
    public final ImageView statusView;
    private final List<TextView> textViews = new ArrayList<>();
    private final BubbleSide defaultSide;

    BubbleHolder(LayoutInflater inflater, ViewGroup parent, int layoutRes, BubbleSide defaultSide) {
        this.view = inflater.inflate(layoutRes, parent, false);
        this.frame = view.findViewById(R.id.bubble_frame);
        this.content = (ViewGroup) view.findViewById(R.id.bubble_frame_content);
        this.senderView = (TextView) view.findViewById(R.id.bubble_frame_sender);
        this.dateView = (TextView) view.findViewById(R.id.bubble_frame_date);
        this.statusView = (ImageView) view.findViewById(R.id.bubble_frame_status);
        this.defaultSide = defaultSide;
        frame.setBackgroundResource(defaultSide.backgroundRes);
    }

    /** The frame of an incoming message, on the left. */
    public static final class BubbleLayoutWide extends BubbleHolder {
        public BubbleLayoutWide(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.chat_bubble_frame_incoming, BubbleSide.INCOMING);
        }
    }

    /** The frame of an outgoing message, on the right. */
    public static final class BubbleLayoutNarrow extends BubbleHolder {
        public BubbleLayoutNarrow(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.chat_bubble_frame_outgoing, BubbleSide.OUTGOING);
        }
    }

    public final View getView() {
        return view;
    }

    /** Inflates the holder's content into the frame and returns the content's root. */
    public final View inflateContent(LayoutInflater inflater, int layoutRes) {
        return inflateContent(inflater, layoutRes, true);
    }

    /** With attach false the content is only inflated (sized by the frame); the holder places it. */
    public final View inflateContent(LayoutInflater inflater, int layoutRes, boolean attach) {
        View inflated = inflater.inflate(layoutRes, content, false);
        if (attach) {
            content.addView(inflated);
        }
        return inflated;
    }

    /** A text view of the content whose colours follow the bubble side. */
    public final void registerTextView(TextView textView) {
        if (textView != null && !textViews.contains(textView)) {
            textViews.add(textView);
        }
    }

    /** Colours the registered text views for the frame's own side, once the content is built. */
    public final void styleTextViews() {
        applySide(defaultSide);
    }

    /** Shows a message of a one-to-one chat or a multi-person chat. */
    public final void bind(MessageItem item) {
        bindFrame(item.message, item.bubbleSide, item.mergeWithBubbleBefore, item.showSender, false);
    }

    /**
     * Shows a message of a group chat: the first bubble of a run of incoming messages names its
     * sender, as the group knows the member. The image loader of the group screens is kept for
     * the holders' pictures.
     */
    public final void bind(DecoratedMessage item, ImageLoader imageLoader) {
        bindFrame(item.message, item.bubbleSide, item.mergeWithBubbleBefore,
                item.message.incoming && !item.mergeWithBubbleBefore, true);
    }

    private void bindFrame(Message2 message, BubbleSide side, boolean mergeWithBubbleBefore, boolean showSender, boolean inGroup) {
        BubbleSide bubbleSide = side != null ? side : defaultSide;
        frame.setBackgroundResource(bubbleSide.backgroundRes);
        applySide(bubbleSide);
        if (showSender && !mergeWithBubbleBefore) {
            senderView.setText(MessageFormatter.displayName(inGroup ? Alaska.getBbidModel().getContact(message.senderUri) : Alaska.getMainModel().getContact(message.senderUri)));
            senderView.setTextColor(ContextCompat.getColor(view.getContext(), bubbleSide.headerColorRes));
            senderView.setVisibility(View.VISIBLE);
        } else {
            senderView.setVisibility(View.GONE);
        }
        dateView.setText(TimeFormatter.formatTime(view.getContext(), message.timestamp));
        dateView.setTextColor(ContextCompat.getColor(view.getContext(), bubbleSide.statusColorRes));
        // Only what the user sent has a delivery status.
        if (message.incoming) {
            statusView.setVisibility(View.GONE);
        } else {
            MessageViewHelper.updateStatusIcon(true, message, statusView);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    private void applySide(BubbleSide side) {
        int textColor = ContextCompat.getColor(view.getContext(), side.textColorRes);
        int linkColor = ContextCompat.getColor(view.getContext(), side.highlightColorRes);
        for (TextView textView : textViews) {
            textView.setTextColor(textColor);
            textView.setLinkTextColor(linkColor);
        }
    }

    /** Empties what a bind showed, before the frame shows another message. */
    public final void recycle() {
        senderView.setText(null);
        senderView.setVisibility(View.GONE);
        dateView.setText(null);
        statusView.setImageDrawable(null);
        statusView.setVisibility(View.GONE);
    }
}
