/*
 * Renders a shared-service chat bubble from the JSON object on the message's context. createView
 * builds the bubble (BubbleLayoutWide for incoming, BubbleLayoutNarrow for outgoing) and looks up
 * the image, title, body and button views once. bind clears those views and then fills them from
 * the "imageUrl", "title", "description", "buttonText" and "androidInvokeUrl" keys of serviceData,
 * hiding each view whose value is blank. The image is sized by the static computeImageWidth to the
 * width left inside a bubble, with a 4:3 ratio. lastImageUrl carries the previous URL between
 * binds, so the view is cleared and resized only when the URL changes or nothing is loaded;
 * createView must run before bind, which dereferences the views and the bubble it sets.
 */
package com.welbetia.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.model.Contact2;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.activities.BrowserActivity;
import com.welbetia.ui.activities.ChatActivityConfig;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageRecycler;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Chat bubble for a shared service message: an optional image, title, description and an
 * action button that opens the service's invoke URL.
 */
public final class SharedServiceMessageHolder implements BindableItem, BubbleHandler {
    /**
     * Used for resources, for opening the browser and, on long click, cast to Activity, so the
     * long click path requires an Activity here.
     */
    final Context context;

    /**
     * May be null; bind then sizes and shows the image view but starts no load.
     */
    private ImageRecycler imageLoader;

    private BubbleHolder bubble;
    private View rootView;
    private ObservingImageView imageView;
    private TextView titleView;
    private TextView bodyView;
    private Button actionButton;
    /**
     * Trimmed URL from the previous bind, or an empty string when that bind had none; compared
     * against the new URL to decide whether to clear and resize.
     */
    private String lastImageUrl;
    /**
     * Fixed at construction; only selects the bubble layout in createView.
     */
    private final boolean incoming;

    public SharedServiceMessageHolder(Context context, boolean incoming, ImageRecycler imageLoader) {
        this.context = context;
        this.incoming = incoming;
        this.imageLoader = imageLoader;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {

        if (this.incoming) {
            this.bubble = new BubbleHolder.BubbleLayoutWide(inflater, parent);
        } else {
            this.bubble = new BubbleHolder.BubbleLayoutNarrow(inflater, parent);
        }

        // Keeps the inflated content as rootView, which getViews returns, while createView returns
        // the bubble's own view.
        this.rootView = this.bubble.inflateContent(inflater, R.layout.chat_bubble_shared_service_content, true);
        bubble.styleTextViews();

        imageView = (ObservingImageView) rootView.findViewById(R.id.shared_service_content_image);
        titleView = (TextView) rootView.findViewById(R.id.shared_service_content_title);
        bodyView = (TextView) rootView.findViewById(R.id.shared_service_content_body);
        actionButton = (Button) rootView.findViewById(R.id.shared_service_content_action_button);

        rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A null view is not consumed, so other long click handling can still run.
                if (view == null) {
                    return false;
                }
                ((Activity) SharedServiceMessageHolder.this.context).openContextMenu(view);
                return true;
            }
        });

        return bubble.getView();
    }

    /**
     * Clears the texts, the button's click listener, the image and the long click listener.
     */
    private void resetViews() {
        // Each view is null-checked so this can run before createView has assigned them.
        if (this.titleView != null) {
            this.titleView.setText(null);
        }
        if (this.bodyView != null) {
            this.bodyView.setText(null);
        }
        if (this.actionButton != null) {
            this.actionButton.setText(null);
            this.actionButton.setOnClickListener(null);
        }
        if (this.imageView != null) {
            this.imageView.setImageDrawable(null);
        }
        if (this.rootView != null) {
            this.rootView.setOnLongClickListener(null);
        }
    }

    @Override
    public void bind(Object object, int position) throws TaskException {
        // The item must be a MessageItem; any other object fails this cast with a
        // ClassCastException.
        MessageItem item = (MessageItem) object;

        // Clearing happens before the early returns, so a reused view never keeps the previous
        // message's texts or image when bind stops early.
        resetViews();

        Message2 message = item.message;
        // Only messages whose exists is YES are drawn; any other state is logged and leaves the
        // cleared views.
        if (message.exists != TriState.YES) {
            AppLogger.logError("%sShouldn't ever get here. Nonexistent messages have their own item type.", "SharedServiceMessage: ");
            return;
        }

        // The bubble frame is bound before the context lookup, so it reflects this item even if
        // the context is missing.
        bubble.bind(item);

        // This local shadows the context field, so the Android Context below must be reached as
        // this.context.
        MessageContext context = Alaska.getMainModel().getMessageContext(message.contextId);
        if (context == null) {
            AppLogger.logError("%sTextMessageContext cannot be empty.", "SharedServiceMessage: ");
            return;
        }

        final ChatActivityConfig.BubbleSide side = item.side;
        Resources content = this.context.getResources();
        String invocationURL;

        // optString returns an empty string for a missing key, so the trim and isEmpty calls below
        // never see null.
        JSONObject contextJSONObject = context.serviceData;
        // Update the image
        {
            String imageURL = contextJSONObject.optString("imageUrl");
            imageURL = imageURL.trim();

            // A blank URL hides the image view instead of loading anything.
            if (!imageURL.isEmpty()) {
                // Replace the image only when the URL changed or nothing is loaded yet
                if (!TextUtils.equals(lastImageUrl, imageURL)
                        || imageView.getObservableImage() == null
                        || imageView.getObservableImage().get() == null) {
                    // Nullify the image first
                    imageView.setImageDrawable(null);
                    // Then size the view to the available width with a 4:3 aspect ratio
                    ViewGroup.LayoutParams lyp = imageView.getLayoutParams();
                    // Example: an available width of 601 px gives a height of 601 * 3 / 4 = 450
                    // px, since integer division truncates.
                    if (lyp != null) {
                        lyp.width = computeImageWidth(this.context.getResources());
                        lyp.height = computeImageWidth(this.context.getResources()) * 3 / 4;
                    }
                }

                if (this.imageLoader != null) {
                    // Then try to load
                    this.imageLoader.loadImage(imageURL, imageView);
                }
                this.imageView.setVisibility(View.VISIBLE);
            } else {
                this.imageView.setVisibility(View.GONE);
            }
            // Stored even when empty, so after a bind without an image the next non-empty URL
            // always counts as changed.
            lastImageUrl = imageURL;
        }

        // Update the title
        {
            String title = contextJSONObject.optString("title");
            title = title.trim();

            if (!title.isEmpty()) {
                this.titleView.setText(title);
                this.titleView.setVisibility(View.VISIBLE);
                // The text colour follows the bubble side of this item.
                this.titleView.setTextColor(content.getColor(side.textColorRes));
            } else {
                this.titleView.setVisibility(View.GONE);
            }
        }


        // Update the body text
        {
            // Only the body text takes the item's font scale; the title keeps its styled size.
            float scale = item.fontScale.get();
            MessageViewHelper.setTextScale(this.bodyView, scale);

            String body = contextJSONObject.optString("description");
            body = body.trim();
            if (!body.isEmpty()) {
                this.bodyView.setVisibility(View.VISIBLE);
                this.bodyView.setText(body);
                this.bodyView.setTextColor(content.getColor(side.textColorRes));
            } else {
                this.bodyView.setVisibility(View.GONE);
            }
        }

        // Update the button text
        {
            String buttonText = contextJSONObject.optString("buttonText");
            buttonText = buttonText.trim();
            if (!buttonText.isEmpty()) {
                // Read only when button text is present, and used without trimming; the button
                // shows only when both values are non-empty.
                invocationURL = contextJSONObject.optString("androidInvokeUrl");
                if (!invocationURL.isEmpty()) {
                    this.actionButton.setText(buttonText);
                    this.actionButton.setVisibility(View.VISIBLE);
                    // The listener captures this bind's invocationURL, and resetViews removes it
                    // on the next bind or recycle.
                    this.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BrowserActivity.openUrl(invocationURL, SharedServiceMessageHolder.this.context);
                        }
                    });
                } else {
                    AppLogger.logError("%sMissing the invocationUrl,hide click button", "SharedServiceMessage: ");
                    actionButton.setVisibility(View.GONE);
                }
            } else {
                this.actionButton.setVisibility(View.GONE);
            }
        }

        // The sender is looked up only for this debug log line.
        Contact2 sender = Alaska.getMainModel().getContact(message.senderUri);
        AppLogger.logDebug("SharedServiceMessage: setMessage: message: " + message.content
                + " timestamp: " + message.timestamp
                + " sender: " + MessageFormatter.rawDisplayName(sender));

    }

    @Override
    public void recycle() {

        // The bubble is null until createView runs, so recycle may be called on an unused holder.
        if (bubble != null) {
            bubble.recycle();
        }
        if (this.imageView != null) {
            ImageRecycler.clear(this.imageView);
        }

        resetViews();

    }

    @Override
    public List<View> getViews() {
        // Returns the content view, not the bubble frame returned by createView.
        return Collections.singletonList(this.rootView);
    }


    /**
     * Get the available width for image inside shared service message.
     */
    public static int computeImageWidth(Resources resources) {
        // Stays 0 when resources is null, so callers then size the image to zero width.
        int availableWidth = 0;

        // Example: a 1080 px screen, row padding 16, avatar 96 gives 1080 - 32 - 96 = 952; with a
        // max bubble width of 800 the min is 800; minus margin 40 and padding 2 * 12 gives 736,
        // and the height in bind becomes 552.
        if (resources == null) {
            // Nothing to measure with.
            AppLogger.logError("%sGet sharedService image available width. The resources should not be null);", "SharedServiceMessage: ");
        } else {
            // availableWidth = max(0, min(screenWidth - 2*rowPadding - avatarSize, maxBubbleWidth)
            //                  - incomingMargin - 2*bubblePadding)
            availableWidth = Math.max(0,
                    Math.min(resources.getDisplayMetrics().widthPixels
                                    - resources.getDimensionPixelSize(R.dimen.conversation_chat_row_padding_H) * 2
                                    - resources.getDimensionPixelSize(R.dimen.conversation_chat_bubble_avatar_size),
                            resources.getDimensionPixelSize(R.dimen.conversation_chat_bubble_max_width))
                            - resources.getDimensionPixelSize(R.dimen.conversation_chat_bubble_margin_incoming)
                            - resources.getDimensionPixelSize(R.dimen.conversation_chat_bubble_padding) * 2);
        }
        // Math.max keeps the result at 0 or above when the margins exceed the width.
        return availableWidth;
    }

}
