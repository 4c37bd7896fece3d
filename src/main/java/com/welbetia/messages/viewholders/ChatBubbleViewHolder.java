/*
 * Base for chat message rows. createView builds a ChatBubble, lets the subclass supply a content
 * view, records the unscaled text sizes and loads the shared avatar sizes. bind then fills in the
 * sender, content, status tick, scaled text, date, avatar, message text and broadcast icon, in
 * that order. Subclasses supply createContentView and bindContent, and can override hooks that
 * choose which views are scaled, whether date and body are hidden, and whether the bubble is wide.
 * createView must run before bind, since bind reads the bubble, the recorded sizes and the avatar
 * sizes it sets.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.messages.view.BbmTextMessageView.MessageIcon;
import com.welbetia.messages.view.ChatBubble;
import com.welbetia.model.Channel;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.messages.BubbleHandler;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.TimeFormatter;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Presents a {@link ChatBubble}.
 *
 * @param <T> the content view type
 */
public abstract class ChatBubbleViewHolder<T extends View> implements BindableItem, BubbleHandler {
    protected final boolean showAvatar;
    protected ChatBubble bubble;
    /**
     * Holds whatever createContentView returned, possibly null.
     */
    T contentView;

    /**
     * Unscaled date text size in px, -1 until createView records it; bind multiplies it by the
     * item's bodyScale.
     */
    private float dateTextSize = -1f;
    /**
     * Static, so shared by every holder; loaded once from dimensions by the first createView with
     * showAvatar, and 0 until then.
     */
    private static int avatarSize, avatarSizeMinimum, avatarSizeMaximum;

    /**
     * Unscaled body sizes captured once, so repeated binds scale from the original and never
     * compound, e.g. 30px at scale 1.25 always gives 37, not 37 and then 46.
     */
    private float[] bodyTextSizes;
    /**
     * Weak, so the holder does not keep the activity alive; getActivity returns null once it has
     * been collected.
     */
    private final WeakReference<Activity> activityRef;

    //<editor-fold defaultstate="collapsed" desc="Methods: Initialisation">

    public ChatBubbleViewHolder(@NonNull final Activity activity, final boolean showAvatar) {
        this.showAvatar = showAvatar;
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public final View createView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent) {
        bubble = createBubble();
        if (isWideBubble()) {
            // Wide bubbles use the fixed maximum bubble width
            final FrameLayout listItemBubbleContent = (FrameLayout) bubble.findViewById(R.id.bubble_content);
            // Changes the existing LayoutParams and reapplies them with setLayoutParams so the new
            // width takes effect.
            final ViewGroup.LayoutParams params = listItemBubbleContent.getLayoutParams();
            params.width = getActivity().getResources().getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_max_width);
            listItemBubbleContent.setLayoutParams(params);
        }
        // The content container is passed as parent; a subclass may attach the view itself, so it
        // is added here only while it has no parent, and a null result is skipped.
        contentView = createContentView(inflater, bubble.contentContainer);
        if (contentView != null) {
            if (contentView.getParent() == null) {
                bubble.contentContainer.addView(contentView);
            }
        }
        // Must follow createContentView, since subclasses return views from their content view
        // here.
        final List<TextView> tvs = getBodyViews();
        bodyTextSizes = new float[tvs.size()];
        for (int i = 0; i < bodyTextSizes.length; ++i) {
            bodyTextSizes[i] = tvs.get(i).getTextSize();
        }
        dateTextSize = getDateView().getTextSize();

        if (showAvatar) {
            // Any zero means the static sizes have not been loaded yet.
            if (avatarSize == 0 || avatarSizeMinimum == 0 || avatarSizeMaximum == 0) {
                avatarSize = bubble.mMessagePhoto.getResources().getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_avatar_size);
                avatarSizeMinimum = bubble.mMessagePhoto.getResources().getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_avatar_size_minimum);
                avatarSizeMaximum = bubble.mMessagePhoto.getResources().getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_avatar_size_maximum);
            }
        }
        return bubble;
    }

    public abstract T createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent);

    @NonNull
    protected ChatBubble createBubble() {
        // Overridable to supply another bubble; passes the weakly held activity.
        return new ChatBubble(activityRef.get(), showAvatar);
    }

    @Override
    public final void bind(final Object item, final int position) throws TaskException {
        //<editor-fold defaultstate="collapsed" desc="Check input">
        MessageItem mi = (MessageItem) item;
        // A null item is logged with its position and skipped; a non-MessageItem already throws
        // ClassCastException at the cast.
        if (mi == null) {
            AppLogger.logError("Decorated message not found at position" + position);
            return;
        }
        Message2 message = mi.message;
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Bubble layout">
        // Failed indicator
        final boolean failed = message != null && message.deliveryState == Message2.DeliveryState.Failed;
        // Only touched when the bubble has a failed icon.
        if (this.bubble.failedIcon != null) {
            this.bubble.failedIcon.setVisibility(failed ? View.VISIBLE : View.GONE);
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Bind template elements">
        // Bind from top to bottom
        // - Sender
        this.bubble.setSenderInfo(shouldShowSender(mi), MessageFormatter.rawDisplayName(Alaska.getMainModel().getContact(message.senderId)), mi.senderInfo.colorIndex);
        // Sender label visibility comes from shouldShowSender and the color from the sender's
        // colorIndex; the merge flag decides whether this bubble joins the one above.
        this.bubble.setMergeWithBubbleBefore(mi.mergeWithBubbleBefore);
        // - Message
        this.bindContent(mi);
        // Status icon
        ImageView statusIcon = getStatusIcon();
        // A subclass may return null to have no status icon.
        if (statusIcon != null) {
            final MessageIcon status;
            if (showAvatar || message.type == Message2.MessageType.Broadcast) {
                // No ticks next to avatars or on broadcasts
                status = MessageIcon.MESSAGE_ICON_NONE;
            } else {
                // Incoming items show no icon; outgoing items show separate sending, sent,
                // delivered and read icons. Failed and any other state show no icon.
                if (!mi.outgoing) {
                    status = MessageIcon.MESSAGE_ICON_NONE;
                } else {
                    // Example: an outgoing Delivered message on a non-mirrored bubble shows
                    // MESSAGE_ICON_DELIVERED's iconResId.
                    switch (message.deliveryState) {
                        case Sending:
                        case Pending:
                            status = MessageIcon.MESSAGE_ICON_SENDING;
                            break;
                        case Sent:
                            status = MessageIcon.MESSAGE_ICON_SENT;
                            break;
                        case Delivered:
                            status = MessageIcon.MESSAGE_ICON_DELIVERED;
                            break;
                        case Read:
                            status = MessageIcon.MESSAGE_ICON_READ;
                            break;
                        default:
                            status = MessageIcon.MESSAGE_ICON_NONE;
                            break;
                    }
                }
            }
            if (status != MessageIcon.MESSAGE_ICON_NONE) {
                statusIcon.setVisibility(View.VISIBLE);
                // Mirrored bubbles use the white variant of the same icon; the content description
                // comes from iconName either way.
                if (isMirrored()) {
                    statusIcon.setImageResource(status.whiteIconResId);
                } else {
                    statusIcon.setImageResource(status.iconResId);
                }
                statusIcon.setContentDescription(status.iconName);
            } else {
                statusIcon.setVisibility(View.GONE);
            }
        }
        // Apply font scaling to message body
        updateBodyTextSizes(mi);

        // - Date
        final TextView dateView = getDateView();
        if (dateView != null) {
            // The time is set from message.timestamp even when the date container is hidden below.
            dateView.setText(TimeFormatter.formatTime(getActivity(), message.timestamp));

            // Leave the text scale intact if the date and time are hidden
            if (!hidesDateTime()) {
                // Scaled from the recorded base size and truncated to whole pixels, e.g. 1.5 ×
                // 24px gives 36px.
                dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mi.bodyScale.get() * this.dateTextSize));
            }
        }
        //<editor-fold defaultstate="collapsed" desc="Drop empty views">
        // Ensure we clear space
        if (hidesDateTime()) {
            // Hiding the container takes precedence; hidesMessageBody is only checked when date
            // and time stay visible.
            this.bubble.dateTimeStatusContainer.setVisibility(View.GONE);
        } else {
            // Subclasses may hide the message body
            if (hidesMessageBody()) {
                this.bubble.messageBody.setVisibility(View.GONE);
            }
        }
        //</editor-fold>

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Avatar">
        // Avatar
        if (showAvatar) {
            // Apply font scaling to avatar
            float calculatedSize = mi.bodyScale.get() * avatarSize;
            // Example: with avatarSize 40px and bodyScale 1.5 the raw size is 60, which a 56px
            // maximum clamps to 56; a scale of 0.5 against a 32px minimum gives 32.
            int calculatedSizeClamped = Math.round(calculatedSize);
            calculatedSizeClamped = Math.max(avatarSizeMinimum, Math.min(avatarSizeMaximum, calculatedSizeClamped));
            // The container width is set even when the photo is hidden below, so the container
            // keeps the clamped width.
            bubble.mMessagePhotoContainer.getLayoutParams().width = calculatedSizeClamped;
            ViewGroup.LayoutParams avatarParams = this.bubble.mMessagePhoto.getLayoutParams();
            // Width and height are set equal, keeping the avatar square.
            avatarParams.width = avatarParams.height = calculatedSizeClamped;

            if (mi.hidePhoto) {
                bubble.mMessagePhoto.setVisibility(View.GONE);
            } else {

                // Show the channel avatar for visible channel conversations, else the sender's
                final Contact2 sender = Alaska.getMainModel().getContact(message.senderId);
                DataStore store = Alaska.getMainModel();
                final Conversation c = store.getConversation(message.conversationId);
                if (c != null && c.isChannel && !c.isHidden) {
                    final Channel channel = store.getChannel(c.channelId);
                    // Inside a visible channel conversation the channel is shown only when it has
                    // an avatarPath; otherwise the sender is used.
                    if (!android.text.TextUtils.isEmpty(channel.avatarPath)) {
                        bubble.mMessagePhoto.setContent(channel);
                    } else {
                        bubble.mMessagePhoto.setContent(sender);
                    }
                } else {
                    bubble.mMessagePhoto.setContent(sender);
                }
                bubble.mMessagePhoto.setVisibility(View.VISIBLE);
                bubble.mMessagePhoto.setAnimationAllowed(false);
            }
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Build and format text from message">
        // Bind the text field
        TextView mainTextView = getBodyViews().get(0);
        // Runs after bindContent, so for any message state other than Unspecified it replaces the
        // text bindContent put into the first body view.
        MessageTextBinder.bindMessageText(mainTextView, message);
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Broadcast icon">
        // - Broadcast
        if (Message2.MessageType.Broadcast == message.type) {
            bubble.broadcastIcon.setVisibility(View.VISIBLE);
        } else {
            bubble.broadcastIcon.setVisibility(View.GONE);
        }
        //</editor-fold>

        if (bubble.dateTimeStatusContainer != null) {
            // Relayout and redraw after the icon, date and body changes above, when the bubble has
            // this container.
            bubble.dateTimeStatusContainer.requestLayout();
            bubble.dateTimeStatusContainer.invalidate();
        }
    }

    /**
     * Called from bind after sender and merge state are set and before the status icon, scaling
     * and date; fills the subclass's content view.
     */
    public abstract void bindContent(@NonNull MessageItem mi);

    /**
     * Applies font scaling.
     */
    private void updateBodyTextSizes(final MessageItem mi) {
        final List<TextView> textViews = getBodyViews();
        if (textViews != null) {
            // Iterates the sizes recorded in createView, so getBodyViews must return at least that
            // many views, in the same order.
            for (int i = 0; i < bodyTextSizes.length; ++i) {
                final TextView tv = textViews.get(i);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (mi.bodyScale.get() * this.bodyTextSizes[i]));
            }
        }
    }
    //</editor-fold>

    /**
     * Clears the content for reuse. Subclasses override recycle itself, or one of the two hooks it
     * calls.
     */
    @Override
    public void recycle() {
        // Runs clear, then onRecycle; an override of recycle that does not call super skips both.
        clear();
        onRecycle();
    }

    public void clear() {
    }

    public void onRecycle() {
    }

    //<editor-fold defaultstate="collapsed" desc="Accessors & setters">
    public boolean hidesDateTime() {
        // When true, bind hides dateTimeStatusContainer and leaves the date text size unscaled.
        return false;
    }

    /**
     * Only consulted by bind when hidesDateTime is false; true hides bubble.messageBody.
     */
    public boolean hidesMessageBody() {
        return false;
    }

    /**
     * When true, createView widens bubble_content to the maximum bubble width.
     */
    public boolean isWideBubble() {
        return false;
    }

    @NonNull
    public List<TextView> getBodyViews() {
        // Overrides change which views are font-scaled and which one MessageTextBinder writes to,
        // always the first.
        return Collections.singletonList(bubble.messageBody);
    }

    public TextView getDateView() {
        // May return null; bind then skips the date.
        return bubble.messageDate;
    }

    public ImageView getStatusIcon() {
        // May return null; bind then skips the status tick.
        return bubble.messageStatus;
    }

    /**
     * Default: show the label only on incoming items that start a new run of bubbles. Subclasses
     * may override.
     */
    protected boolean shouldShowSender(@NonNull final MessageItem item) {
        return !item.mergeWithBubbleBefore && !item.outgoing;
    }

    public final Activity getActivity() {
        // Null once the activity has been garbage collected.
        return activityRef.get();
    }

    public boolean isMirrored() {
        // True makes status ticks use each icon's white resource.
        return false;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Methods: Generic helpers">
    /**
     * Just a shortcut for when you need to encode the whole view size in one object
     *
     * @param view that needs resizing
     * @param size holds both new view width, height
     */
    protected static void setViewSize(final View view, final Point size) {
        // Writes size.x and size.y into the view's existing LayoutParams, which must not be null.
        view.getLayoutParams().width = size.x;
        view.getLayoutParams().height = size.y;
    }
    //</editor-fold>
}
