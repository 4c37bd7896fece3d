/*
 * Displays a sticker message with no bubble background or tail, loading its image through Glide
 * into a target made once in createContentView. bindMessage records stickerId and picks a URL: the
 * pack's imageUrl when the pack exists, otherwise the lowest-order sticker image. A tap runs a
 * task on TaskRunner that repeats the pack and image lookups and opens the sticker details screen
 * once both are YES. findStickerImage is shared by the bind path and that task, and both read
 * stickerId. createContentView must run before bindMessage, since stickerView and imageTarget are
 * created there.
 */
package com.welbetia.messages.viewholders.group;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.model.Message2;
import com.welbetia.messages.view.BBMStickerView;
import com.welbetia.messages.view.ChatBubble;
import com.welbetia.messages.view.ChatBubbleWithoutBackground;
import com.welbetia.network.ConfigEntries;
import com.welbetia.model.DataStore;
import com.welbetia.model.StickerImage;
import com.welbetia.model.StickerImageRequest;
import com.welbetia.model.StickerPack;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.activities.StickerDetailsActivity;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.ImageUtil;

import java.util.Collections;
import java.util.List;

/**
 * Viewholder for conversation-view stickers
 */
public final class GroupStickerViewHolder extends BaseMessageHolder {
    /**
     * Source of sticker packs and images for both binding and the tap task.
     */
    final DataStore stickerRepository;
    private BBMStickerView stickerView;

    /**
     * Created once per content view and reused by every bind as the Glide destination.
     */
    private com.bumptech.glide.request.target.GlideDrawableImageViewTarget imageTarget;
    /**
     * Written by bindMessage and read by the click task and findStickerImage; may be null before
     * the first bind.
     */
    String stickerId;
    /**
     * Kept for createContentView and createBubble, which pick background and bubble by side.
     */
    private boolean incoming;

    public GroupStickerViewHolder(Activity activity,
                             boolean incoming,
                             DataStore stickerRepository,
                             ImageLoader imageLoader) {
        super(activity, incoming, imageLoader);
        this.stickerRepository = stickerRepository;
        this.incoming = incoming;
    }

    @Override
    protected final boolean hasBubbleTail(DecoratedMessage item) {
        // Sticker messages never draw a bubble tail.
        return false;
    }

    @Override
    public final View createContentView() {
        stickerView = new BBMStickerView(getActivity());

        stickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View stickerView) {
                final Activity activity = getActivity();
                // run returns false exactly when the id is non-empty and either lookup is still
                // MAYBE; with an empty id or both lookups resolved it returns true.
                TaskRunner.run(new Task2() {
                    @Override
                    public boolean run() throws TaskException {
                        boolean retry = true;
                        // A null stickerId is treated as empty, so the tap opens nothing.
                        String id = stickerId == null ? "" : stickerId;

                        if (!TextUtils.isEmpty(id)) {
                            StickerPack stickerPack = stickerRepository.getStickerPack(id);
                            StickerImage stickerImage = findStickerImage();

                            retry = (stickerImage.exists != TriState.MAYBE) && (stickerPack.exists != TriState.MAYBE);

                            // The screen opens only when both pack and image are YES; a NO from
                            // either does nothing.
                            if (stickerImage.exists == TriState.YES && stickerPack.exists == TriState.YES) {
                                String imageUrl = stickerImage.url;
                                String packId = stickerPack.packId;
                                Intent intent = new Intent(getActivity(), StickerDetailsActivity.class);
                                intent.putExtra("pack_id", packId);
                                intent.putExtra("showStickerDetail", imageUrl);
                                intent.putExtra("externalStickerId", stickerPack.externalId);
                                intent.putExtra("viewSource", ConfigEntries.ViewSourceKind.FullSticker);
                                // With the activity captured at tap time, details start for a
                                // result with request code 10 and the updateAfterPurchase flag;
                                // otherwise the activity is fetched again and started without a
                                // result.
                                if (activity != null) {
                                    intent.putExtra("updateAfterPurchase", true);
                                    activity.startActivityForResult(intent, 10);
                                } else {
                                    getActivity().startActivity(intent);
                                }
                            }
                        }

                        return retry;
                    }
                });
            }
        });

        stickerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View stickerView) {
                // The long press is consumed only while the view is attached; otherwise false lets
                // it pass on.
                if( android.support.v4.view.ViewCompat.isAttachedToWindow(stickerView)){
                    getActivity().openContextMenu(stickerView);
                    return true;
                }
                return false;
            }
        });

        // The datetime background follows the side, and the status view ends up hidden on both
        // sides because of the unconditional call below.
        if (incoming) {
            stickerView.getDatetimeContainer().setBackgroundResource(R.drawable.chat_bubble_incoming_with_shadow);
            stickerView.getMessageStatus().setVisibility(View.GONE);
        } else {
            stickerView.getDatetimeContainer().setBackgroundResource(R.drawable.chat_bubble_outgoing_with_shadow);
        }
        stickerView.getMessageStatus().setVisibility(View.GONE);


        // Wraps the sticker image view once.
        imageTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(stickerView.getStickerImage(), 2);

        return stickerView;
    }

    @Override
    protected final ChatBubble createBubble() {
        // The bubble has no background, but it still follows the incoming flag.
        return new ChatBubbleWithoutBackground(getActivity(), incoming);
    }

    @Override
    public final List<View> getViews() {
        // The sticker view itself is the only view, not the bubble container.
        return Collections.singletonList((View) stickerView);
    }

    @Override
    public final void bindMessage(DecoratedMessage item) {
        Message2 message = item.message;
        stickerId = message.stickerId;
        // Stays empty when the sticker id is empty or the pack is not YES, and that empty string
        // is still passed to Glide.
        String imageUrl = "";
        if (!message.stickerId.isEmpty()) {
            StickerPack stickerPack = stickerRepository.getStickerPack(message.stickerId);
            if (stickerPack.exists == TriState.YES) {
                imageUrl = stickerPack.imageUrl;

                // An empty pack URL falls back to the lowest-order sticker image, which may be the
                // MAYBE placeholder.
                if (imageUrl.isEmpty()) {
                    //Check for an image
                    imageUrl = findStickerImage().url;
                }
            }
        }

        // The height dimension is used for both sides, so the load is overridden to a square box.
        final int stickerHeight = stickerView.getContext().getResources().getDimensionPixelSize(R.dimen.conversation_sticker_message_height);

        try {
            // Source data is cached on disk and keyed by the signature from ImageUtil. There is no
            // animation or transform, and the image is fit centered into the target.
            com.bumptech.glide.Glide.with(stickerView.getContext())
                    .load(imageUrl)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE)
                    .signature(ImageUtil.createImageKey(stickerView.getContext(), imageUrl))
                    .dontAnimate()
                    .dontTransform()
                    .override(stickerHeight, stickerHeight)
                    .fitCenter()
                    .into(imageTarget);
        } catch (Exception ete) {
            // Any load failure is only logged, so bindMessage never throws from here.
            AppLogger.logError("Sticker Holder", ete.getMessage());
        }

    }

    // Picks the sticker image with the lowest order, or a pending placeholder if none is known yet
    StickerImage findStickerImage() {
        // A null stickerId queries with an empty id.
        String id = stickerId == null ? "" : stickerId;
        StickerImage defaultImage = new StickerImage();
        // The placeholder is MAYBE, so callers treat a missing image as not yet known.
        defaultImage.exists = TriState.MAYBE;
        StickerImageRequest request = new StickerImageRequest();
        request.setStickerId(id);

        StickerImage bestStickerImage = null;
        QueryResult<StickerImage> imageResults = stickerRepository.getStickerImages(request);

        if (imageResults.isEmpty()) {
            bestStickerImage = defaultImage;
        } else {
            for (StickerImage stickerImage : imageResults.get()) {
                // Orders are strings parsed as longs on each comparison. For orders "3", "1", "2"
                // the result is "1"; on a tie the earlier entry is kept.
                if (null == bestStickerImage || Long.parseLong(bestStickerImage.order) > Long.parseLong(stickerImage.order)) {
                    bestStickerImage = stickerImage;
                }
            }

            // Reached only when the result is non-empty yet yields no images; the placeholder is
            // returned after a warning.
            if (bestStickerImage == null) {
                AppLogger.logWarning("No StickerImage found for stickerId " + id);
                bestStickerImage = defaultImage;
            }
        }

        return bestStickerImage;
    }

    @Override
    public final boolean isStatusShown() {
        return true;
    }

    @Override
    public final TextView getDateView() {
        // The date is read from the sticker view, not from the bubble.
        return stickerView.getMessagedate();
    }
}
