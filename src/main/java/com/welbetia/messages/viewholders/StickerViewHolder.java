/*
 * Shows a sticker message as a standalone image in a chat bubble without a background, loads the
 * picture with Glide, and wires tap and long-press listeners. createContentView builds the sticker
 * view, its listeners and the Glide target, so it must run before bindContent, which uses both.
 * bindContent stores the message's sticker id for StickerOpenTask to read later. It takes the
 * image URL from the sticker pack or, when the pack has none, from resolveSticker, which the
 * binding and the open task share.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.model.Message2;
import com.welbetia.model.StickerPack;
import com.welbetia.model.StickerImage;
import com.welbetia.model.StickerImageRequest;
import com.welbetia.model.DataStore;
import com.zennonix.app.AppLogger;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.async.QueryResult;
import com.welbetia.messages.view.BBMStickerView;
import com.welbetia.messages.view.ChatBubble;
import com.welbetia.messages.view.ChatBubbleWithoutBackground;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageUtil;

import java.util.Collections;
import java.util.List;

public final class StickerViewHolder extends ChatBubbleViewHolder {

    /**
     * Set on every bind; read by resolveSticker and by StickerOpenTask when the sticker is tapped.
     */
    String stickerId;
    private com.bumptech.glide.request.target.GlideDrawableImageViewTarget stickerTarget;
    private BBMStickerView stickerView;
    final DataStore dataStore;
    final AnalyticsTracker analyticsTracker;
    /**
     * Copied from the constructor argument; selects the incoming or outgoing shadow drawable
     * behind the date/time container and the side of the background-less bubble.
     */
    private boolean incoming;

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup parent) {
        stickerView = new BBMStickerView(getActivity());
        stickerView.setOnClickListener(new StickerClickListener(this));
        stickerView.setOnLongClickListener(new StickerLongClickListener(this));

        if (incoming) {
            stickerView.getDatetimeContainer().setBackgroundResource(R.drawable.chat_bubble_incoming_with_shadow);
        } else {
            stickerView.getDatetimeContainer().setBackgroundResource(R.drawable.chat_bubble_outgoing_with_shadow);
        }

        // One target wraps the sticker image view for the life of the holder, so every bindContent
        // load goes into the same image view.
        stickerTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(stickerView.getStickerImage(), 2);

        return stickerView;
    }

    public StickerViewHolder(Activity activity, boolean incoming, DataStore dataStore, AnalyticsTracker analyticsTracker) {
        super(activity, incoming);
        this.dataStore = dataStore;
        this.analyticsTracker = analyticsTracker;
        this.incoming = incoming;
    }

    /**
     * Sticker bubbles do not show the sender.
     */
    @Override
    protected final boolean shouldShowSender(MessageItem message) {
        return false;
    }

    @Override
    public final List<View> getViews() {
        return Collections.singletonList((View) stickerView);
    }

    @Override
    protected final ChatBubble createBubble() {
        return new ChatBubbleWithoutBackground(getActivity(), this.incoming);
    }

    @Override
    public final void bindContent(MessageItem messageItem) {

        Message2 message = messageItem.message;

        this.stickerId = message.stickerId;

        String image = "";

        // The pack's own image URL comes first, and the smallest sticker image is used only when
        // the pack exists but its URL is empty. An empty id, or a pack whose exists is not YES,
        // leaves image as the empty string.
        if (!message.stickerId.isEmpty()) {
            StickerPack resolvedStickerPack = dataStore.getStickerPack(message.stickerId);
            if (resolvedStickerPack.exists == TriState.YES) {
                image = resolvedStickerPack.imageUrl;
                if (image.isEmpty()) {
                    StickerImage resolvedStickerImage = this.resolveSticker();
                    image = resolvedStickerImage.url;
                }
            }
        }

        try {
            // Both override dimensions are the same sticker message height, so the image is
            // requested as a square of that many pixels; ImageUtil's signature key takes the URL
            // as input.
            int size = stickerView.getContext().getResources().getDimensionPixelSize(R.dimen.conversation_sticker_message_height);
            com.bumptech.glide.Glide.with(stickerView.getContext()).load(image)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE)
                    .signature(ImageUtil.createImageKey(stickerView.getContext(), image))
                    .centerCrop()
                    .dontAnimate()
                    .override(size, size)
                    .fitCenter()
                    .into(stickerTarget);
        } catch (Exception e) {
            // Any exception from the resource lookup or the Glide chain is logged with its
            // message, and the bind finishes without a new load.
            AppLogger.logError("Sticker Holder", e.getMessage());
        }
    }

    /**
     * Asks the data store for all images of the current sticker id and returns the one with the
     * smallest numeric size. While the query is pending, and when it yields no images, it returns
     * a fresh image whose exists is MAYBE.
     */
    final StickerImage resolveSticker() {
        String stickerId = this.stickerId == null ? "" : this.stickerId;

        StickerImage stickerImage = new StickerImage();
        stickerImage.exists = TriState.MAYBE;

        StickerImageRequest request = new StickerImageRequest();
        request.setStickerId(stickerId);
        QueryResult<StickerImage> result = this.dataStore.getStickerImages(request);

        if (result.isPending()) {
            return stickerImage;
        } else {
            StickerImage smallestImage = null;

            // Keeps the first image with the smallest size value
            for (StickerImage image : result.get()) {
                // Sizes are strings parsed as decimal longs. Because the comparison is strict,
                // sizes "300", "120", "120" select the second image, not the third.
                if (smallestImage == null || Long.parseLong(smallestImage.size) > Long.parseLong(image.size))
                    smallestImage = image;
            }

            if (smallestImage == null) {
                AppLogger.logWarning("No StickerImage found for stickerId " + stickerId);
                smallestImage = stickerImage;
            }

            return smallestImage;
        }
    }

    /**
     * Nothing to reset here: every bind overwrites the sticker id and starts a new load into the
     * same target.
     */
    @Override
    public final void clear() {
    }

    @Override
    public final boolean hidesDateTime() {
        return true;
    }

    /**
     * The date and status views come from the sticker view built in createContentView, not from
     * the bubble.
     */
    @Override
    public final TextView getDateView() {
        return stickerView.getMessagedate();
    }

    @Override
    public final ImageView getStatusIcon() {
        return stickerView.getMessageStatus();
    }
}
