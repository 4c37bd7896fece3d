package com.welbetia.messages.viewholders.group;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.model.Contact2;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.messages.view.ChatBubble;
import com.welbetia.async.TaskException;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.messages.BubbleHandler;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.image.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * Base holder that places a message's content view into a {@link ChatBubble}.
 *
 * <p>Subclasses can support dynamic text scaling by returning all {@code TextView}'s that will resize with text
 * size changes in the {@link #getTextViews()} method and returning the date {@code TextView} in the
 * {@link #getDateView()} method.
 *
 * <p>Subclasses can support status toggling by returning {@code true} from {@link #isStatusShown()} and
 * returning a non-null view from {@code #getDateView()}
 *
 * @see ChatBubble
 */
public abstract class BaseMessageHolder<T extends View> implements BindableItem, BubbleHandler {

    /**
     * The avatar sizes are static. The first incoming holder reads them from resources, and every
     * holder shares them.
     */
    private static int minAvatarSize;

    private static int maxAvatarSize;

    private static int avatarSize;

    ChatBubble bubble;

    private T contentView;

    private float[] textSizes;

    private float dateTextSize = -1;

    private ImageLoader photoLoader;

    protected final boolean isIncoming;

    /**
     * The activity is held weakly so a holder that outlives its screen does not keep it alive;
     * getActivity() may then return null.
     */
    private final WeakReference<Activity> activityRef;

    @Override
    public final void bind(Object item, int position) throws TaskException
    {
        DecoratedMessage decoratedMessage = (DecoratedMessage) item;
        // A null item is logged and the holder's views are left as they were.
        if (decoratedMessage == null)
        {
            AppLogger.logError("Decorated message not found at position" + position);
            return;
        }
        bubble.setMergeWithBubbleBefore(decoratedMessage.mergeWithBubbleBefore);
        // bindMessage must run before applyTextSizes and getDateView, because subclasses decide
        // there which date view and status mode apply.
        bindMessage(decoratedMessage);
        applyTextSizes(decoratedMessage);
        TextView date = getDateView();
        if (date != null)
        {
            date.setText(TimeFormatter.formatTime(getActivity(), decoratedMessage.message.timestamp));
            // When the status overlay is shown, its date keeps its own size. Only the bubble date
            // is scaled from dateTextSize.
            if (!isStatusShown())
            {
                float dateTextSize = this.dateTextSize;
                // Scaled from the size captured at creation, so repeated binds don't compound. For
                // example, 30 px at scale 1.25 gives 37.5, truncated to 37.
                date.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (dateTextSize * decoratedMessage.textScale.get()));
            }
        }
        // Status mode hides the bubble's date row whatever the subclass did. Otherwise, a holder
        // reporting a hidden body loses its body text view.
        if (isStatusShown())
        {
            bubble.dateTimeStatusContainer.setVisibility(View.GONE);
        }
        else if (isBodyHidden())
        {
            bubble.messageBody.setVisibility(View.GONE);
        }

        // Bind the sender's information.
        Message2 message = decoratedMessage.message;
        Contact2 sender = Alaska.getBbidModel().getContact(message.senderUri);
        com.google.common.base.Optional<Contact2> senderOptional = MessageFormatter.findSenderOptional(sender);
        bubble.setSenderInfo(hasBubbleTail(decoratedMessage), MessageFormatter.senderNameOrDefault(senderOptional, sender), decoratedMessage.bubbleSide.headerColorRes);
        if (isIncoming)
        {
            ImageLoader loader = photoLoader;
            float scale = decoratedMessage.textScale.get();
            // The avatar scales with the text and is then clamped. With size 40, minimum 32,
            // maximum 56 and scale 1.5, round(60) becomes 56.
            int newAvatarSize = Math.max(minAvatarSize, Math.min(maxAvatarSize, Math.round(avatarSize * scale)));
            bubble.mMessagePhotoContainer.getLayoutParams().width = newAvatarSize;
            ViewGroup.LayoutParams layoutParams = bubble.mMessagePhoto.getLayoutParams();
            layoutParams.height = newAvatarSize;
            layoutParams.width = newAvatarSize;
            if (decoratedMessage.hideMessagePhoto)
            {
                bubble.mMessagePhoto.setVisibility(View.GONE);
            }
            else
            {
                Message2 message2 = decoratedMessage.message;
                Contact2 contact = Alaska.getBbidModel().getContact(message2.senderUri);
                bubble.mMessagePhoto.setVisibility(View.VISIBLE);
                bubble.mMessagePhoto.loadSenderPhoto(contact, loader);
            }
        }
        // Forces a new layout pass after the sizes and visibilities above changed.
        if (bubble.dateTimeStatusContainer != null)
        {
            bubble.dateTimeStatusContainer.requestLayout();
            bubble.dateTimeStatusContainer.invalidate();
        }
    }

    /**
     * Creates a view holder instance bound to {@code activity}.
     */
    public BaseMessageHolder(Activity activity, boolean isIncoming, ImageLoader photoLoader)
    {
        this.isIncoming = isIncoming;
        this.activityRef = new WeakReference<>(activity);
        this.photoLoader = photoLoader;
    }

    /**
     * Creates the chat bubble the message content is placed into.
     *
     * @return the chat bubble instance the message will be placed into.
     */
    protected ChatBubble createBubble()
    {
        return new ChatBubble(activityRef.get(), isIncoming);
    }

    /**
     * Creates a view for the given inflater and parent.
     *
     * @param inflater the inflater.
     * @param parent the parent of the view.
     */
    @Override public final View createView(LayoutInflater inflater, ViewGroup parent)
    {
        // The bubble must exist before createContentView, getTextViews() and messageDate are used
        // below.
        bubble = createBubble();
        if (bubble.messageStatus != null)
        {
            bubble.messageStatus.setVisibility(View.GONE);
        }

        if (hasMaxBubbleWidth())
        {
            FrameLayout frameLayout = (FrameLayout) bubble.findViewById(R.id.bubble_content);
            ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
            int maxWidth = getActivity()
                             .getResources()
                               .getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_max_width);
            params.width = maxWidth;
            frameLayout.setLayoutParams(params);
        }

        contentView = createContentView();
        // The content view is only added when it has no parent yet, because addView throws for a
        // view that already has one.
        if (contentView != null && contentView.getParent() == null)
        {
            bubble.contentContainer.addView(contentView);
        }

        // Save the TextView sizes.
        List<TextView> textViews = getTextViews();
        // Base text sizes are captured once here. applyTextSizes relies on getTextViews() later
        // returning the same views in the same order and count.
        this.textSizes = new float[textViews.size()];
        for (int i = 0; i < this.textSizes.length; i++)
        {
            textSizes[i] = textViews.get(i).getTextSize();
        }
        dateTextSize = bubble.messageDate.getTextSize();

        // A value of 0 means the sizes have not been read yet. Outgoing holders never read them,
        // since only incoming bubbles show avatars.
        if (isIncoming && (avatarSize == 0 || minAvatarSize == 0 || maxAvatarSize == 0))
        {
            Resources resources = bubble.getResources();
            avatarSize = resources.getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_avatar_size);
            minAvatarSize = resources.getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_avatar_size_minimum);
            maxAvatarSize = resources.getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_avatar_size_maximum);
        }

        return bubble;
    }

    protected static void setViewSize(View view, Point size)
    {
        view.getLayoutParams().width = size.x;
        view.getLayoutParams().height = size.y;
    }

    /**
     * Sets the text sizes of all of the {@code TextView}'s backing this message holder.
     */
    private void applyTextSizes(DecoratedMessage decoratedMessage)
    {
        List<TextView> textViews = getTextViews();
        if (textViews != null)
        {
            // The loop runs over the captured sizes, so a shorter list from getTextViews() would
            // throw here.
            for (int i = 0; i < textSizes.length; i++)
            {
                TextView tv = textViews.get(i);
                float defaultSize = textSizes[i];
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (defaultSize * decoratedMessage.textScale.get()));
            }
        }
    }

    /**
     * @return the content view associated with this message holder.
     */
    public abstract T createContentView();

    /**
     * Binds the given message to the views backing this message holder.
     *
     * @param message the message to bind to the views backing this message holder.
     */
    public abstract void bindMessage(DecoratedMessage message);

    /**
     * @return the list of {@code TextView}'s backing this message holder.
     */
    public List<TextView> getTextViews()
    {
        return Collections.singletonList(bubble.messageBody);
    }

    /**
     * @return the {@code TextView} containing the message date.
     */
    public TextView getDateView()
    {
        return bubble.messageDate;
    }

    /**
     * @return whether or not the message status is being show.
     */
    public boolean isStatusShown()
    {
        return false;
    }

    /**
     * @return whether or not the message body is hidden.
     */
    public boolean isBodyHidden()
    {
        return false;
    }

    /**
     * @param decoratedMessage the decorated message being bound
     * @return whether or not the bubble should display the tail
     */
    protected boolean hasBubbleTail(DecoratedMessage decoratedMessage)
    {
        return !decoratedMessage.mergeWithBubbleBefore;
    }

    /**
     * @return {@code true} if the max bubble width restraint should be applied.
     */
    public boolean hasMaxBubbleWidth()
    {
        return false;
    }

    /**
     * @return the activity bound to this view holder.
     */
    public final Activity getActivity() {
        return activityRef.get();
    }

    /**
     * Reset states before recycle to other view
     */
    @Override
    public void recycle() {
        // Clears body and date text so a reused bubble shows nothing stale before its next bind.
        bubble.messageBody.setText(null);
        bubble.messageDate.setText(null);
    }
}
