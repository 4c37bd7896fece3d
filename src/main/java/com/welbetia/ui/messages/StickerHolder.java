/*
 * Shows a sticker message: a bubble with the date, the sender name for incoming messages or a
 * status icon for outgoing ones, and the sticker image loaded with Glide. bind resolves the
 * sticker URL from the pack, or failing that from the smallest sticker image. bind also keeps the
 * sticker id, so StickerDetailsAction can look the sticker up later through getStickerId and
 * findStickerImage. Clicks are passed to the listener given at construction, and long presses open
 * the context menu.
 */
package com.welbetia.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.QueryResult;
import com.welbetia.async.TaskException;
import com.welbetia.model.Contact2;
import com.welbetia.model.Message2;
import com.welbetia.model.StickerImage;
import com.welbetia.model.StickerImageRequest;
import com.welbetia.model.StickerPack;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.activities.ChatActivityConfig;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageUtil;

import java.util.Collections;
import java.util.List;

public final class StickerHolder implements BindableItem, BubbleHandler {

    public interface StickerClickListener {
        void onStickerClick(StickerHolder holder);
    }

    private final boolean incoming;
    private final StickerClickListener listener;
    /**
     * Package-visible so StickerDetailsAction can start the details screen from it when no
     * Activity is given.
     */
    final Context context;
    private TextView senderText;
    private TextView dateText;
    private ImageView statusView;
    private ImageView stickerView;
    private com.bumptech.glide.request.target.GlideDrawableImageViewTarget stickerTarget;

    /**
     * Sticker id of the bound message; null before the first bind and after recycle, and
     * getStickerId turns that null into an empty string.
     */
    private String stickerId;

    public StickerHolder(Context context, boolean incoming, StickerClickListener listener) {
        this.context = context;
        this.incoming = incoming;
        this.listener = listener;
    }

    @Override
    public List<View> getViews() {
        return stickerView == null ? null : Collections.singletonList((View)stickerView);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        // Only senderText is looked up for incoming layouts and only statusView for outgoing ones;
        // the other field stays null for the holder's lifetime.
        View bubbleLayout = inflater.inflate(incoming ? R.layout.chat_bubble_sticker_incoming : R.layout.chat_bubble_sticker_outgoing, parent, false);
        if(incoming) {
            senderText = (TextView)bubbleLayout.findViewById(R.id.message_sender);
        }
        else {
            statusView = (ImageView)bubbleLayout.findViewById(R.id.message_status);
        }
        dateText = (TextView)bubbleLayout.findViewById(R.id.message_date);
        stickerView = (ImageView)bubbleLayout.findViewById(R.id.message_sticker);

        stickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("Group Sticker Clicked", StickerHolder.class);
                // With a null listener a click does nothing beyond the log entry.
                if (listener != null) {
                    listener.onStickerClick(StickerHolder.this);
                }
            }
        });

        stickerView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                if (view == null) {
                    return false;
                }

                // The context menu opens only for an attached view with an Activity context;
                // returning false in the other cases leaves the long-press unconsumed.
                if (android.support.v4.view.ViewCompat.isAttachedToWindow(view)) {
                    if (context == null || !(context instanceof Activity)) {
                        return false;
                    }
                    ((Activity) context).openContextMenu(view);
                    return true;
                }
                return false;
            }
        });

        // Created once and reused by every bind's Glide load.
        stickerTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(stickerView, 2);

        return bubbleLayout;
    }

    @Override
    public void bind(Object object, int position) throws TaskException {
        DecoratedMessage item = (DecoratedMessage)object;
        Message2 msg = item.message;

        dateText.setText(TimeFormatter.formatTime(context, msg.timestamp));

        if(incoming) {
            // The shown name comes from MessageFormatter.senderNameOrDefault, which gets both the
            // optional and the raw contact; its colour is the bubble side's header colour.
            final Contact2 contact = Alaska.getBbidModel().getContact(msg.senderUri);
            final com.google.common.base.Optional<Contact2> optionalContact = MessageFormatter.findSenderOptional(contact);
            senderText.setVisibility(View.VISIBLE);
            senderText.setText(MessageFormatter.senderNameOrDefault(optionalContact, contact));
            final ChatActivityConfig.BubbleSide side = item.bubbleSide;
            senderText.setTextColor(senderText.getResources().getColor(side.headerColorRes));
        }
        else {
            MessageViewHelper.setRetractionIcon(msg, statusView);
        }

        // The URL stays empty unless the pack is YES; a pack without its own imageUrl falls back
        // to the url of whatever findStickerImage returns.
        String stckUrl = "";
        // Stored before the lookups because findStickerImage reads it through getStickerId.
        stickerId = msg.stickerId;
        if (!msg.stickerId.isEmpty()) {
            StickerPack stickerPack = Alaska.getMainModel().getSticker(msg.stickerId);
            if (stickerPack.exists == TriState.YES) {
                stckUrl = stickerPack.imageUrl;
                if (stckUrl.isEmpty()) {
                    StickerImage stckImage = findStickerImage();
                    stckUrl = stckImage.url;
                }
            }
        }

        // Any exception while starting the load is only logged, so bind still completes and the
        // view keeps its current image, such as the placeholder set by recycle.
        try {
            // The load is forced to a square that uses the sticker message height for both sides,
            // and the signature built from the URL becomes part of the cache key.
            final int height = (int)stickerView.getContext().getResources().getDimensionPixelSize(R.dimen.conversation_sticker_message_height);
            com.bumptech.glide.Glide.with(stickerView.getContext())
                    .load(stckUrl)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE)
                    .signature(ImageUtil.createImageKey(stickerView.getContext(), stckUrl))
                    .centerCrop()
                    .dontAnimate()
                    .override(height, height)
                    .fitCenter()
                    .into(stickerTarget);
        } catch(Exception ex) {
            AppLogger.logError("Sticker Holder", ex.getMessage());
        }
    }

    @Override
    public void recycle() {
        // senderText and statusView are null-checked because only one of them is looked up,
        // depending on incoming.
        stickerId = null;
        if(senderText != null) {
            senderText.setText(null);
        }
        if(dateText != null) {
            dateText.setText(null);
        }
        if(statusView != null) {
            statusView.setImageDrawable(null);
        }
        // The placeholder thumbnail replaces the old sticker until the next bind's load delivers a
        // new image.
        stickerView.setImageResource(R.drawable.sticker_placeholder_thumbnail);
    }

    /**
     * Returns the sticker image with the smallest size, or a placeholder whose state is MAYBE.
     */
    StickerImage findStickerImage() {
        StickerImage defaultImage = new StickerImage();
        defaultImage.exists = TriState.MAYBE;

        StickerImage thumbnailImage = null;
        StickerImageRequest stickerImageRequest = new StickerImageRequest();
        stickerImageRequest.setStickerId(getStickerId());
        QueryResult results = Alaska.getMainModel().getStickerImages(stickerImageRequest);
        // While the image query is pending, the MAYBE placeholder is returned, which
        // StickerDetailsAction reports as not handled.
        if (results.isPending()) {
            thumbnailImage = defaultImage;
        } else {
            // Sizes are parsed from strings and compared as longs; only a strictly smaller size
            // replaces the current pick, so ties keep the earlier image. For example, sizes "300",
            // "120", "120" pick the second image.
            for (StickerImage currentImage : (List<StickerImage>) results.get()) {
                if (thumbnailImage != null) {
                    if (Long.parseLong(thumbnailImage.size) <= Long.parseLong(currentImage.size)) {
                        currentImage = thumbnailImage;
                    }
                }
                thumbnailImage = currentImage;
            }
            // An empty result list also yields the MAYBE placeholder, and a warning is logged.
            if (thumbnailImage == null) {
                thumbnailImage = defaultImage;
                AppLogger.logWarning("No StickerImage found for stickerId " + stickerId);
            }
        }

        return thumbnailImage;
    }

    String getStickerId() {
        // Never returns null; an unbound or recycled holder yields an empty id, which
        // StickerDetailsAction treats as nothing to open.
        return (stickerId != null) ? stickerId : "";
    }

    /** The click listener under the name the group chat screen uses. */
    public interface StickerTapListener extends StickerClickListener {
        void onStickerTapped(StickerHolder holder);

        @Override
        default void onStickerClick(StickerHolder holder) {
            // The holder calls onStickerClick, and this default forwards the call to
            // onStickerTapped.
            onStickerTapped(holder);
        }
    }

    /**
     * Opens the details of the bound sticker; false while its pack or image is still loading (the
     * task then runs again).
     */
    public boolean play(Activity activity) throws TaskException {
        // Each call builds a new action around this holder; with a null activity the action starts
        // the screen from the holder's context.
        return new StickerDetailsAction(this, activity).run();
    }
}
