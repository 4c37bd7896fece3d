/*
 * Displays a sticker message as a bubble with its date, the sender's name for incoming messages or
 * status icons for outgoing ones, and the sticker image loaded through Glide. createView picks the
 * incoming or outgoing layout and wires the sticker: a tap is passed to the StickerClickListener
 * with this holder, and a long press opens the activity's context menu. bind stores the message's
 * sticker id, which openStickerDetails and findStickerImage later read through getStickerId to
 * look up the pack and its image in the DataStore before launching StickerDetailsActivity. Lookups
 * can be pending; findStickerImage then returns a placeholder whose exists is MAYBE, and
 * openStickerDetails returns false to TaskRunner while anything is pending.
 */
package com.welbetia.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.StickerEvents;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.model.Contact2;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.model.StickerImage;
import com.welbetia.model.StickerImageRequest;
import com.welbetia.model.StickerPack;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.network.ConfigEntries;
import com.welbetia.ui.activities.ChatActivityConfig;
import com.welbetia.ui.activities.StickerDetailsActivity;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageUtil;

import java.util.Collections;
import java.util.List;

/**
 *  Chat bubble holder for a sticker message.
 */
public final class StickerMessageHolder implements BindableItem, BubbleHandler {

    /**
     * Listener to respond to click on sticker view.
     */
    public interface StickerClickListener{
        /**
         * handle click on sticker view.
         * @param stickerHolder the view holder that contains the sticker that was clicked
         */
        void onStickerClicked(StickerMessageHolder stickerHolder);
    }

    /**
     * May be null, in which case taps on the sticker are only logged.
     */
    private StickerClickListener listener;
    final Context context;
    final DataStore repository;
    final AnalyticsTracker analytics;
    /**
     * Decides which views exist: senderView only in the incoming layout, statusView and
     * recallStatusView only in the outgoing one; the others stay null.
     */
    private final boolean incoming;

    private TextView dateView;
    private TextView senderView;
    private ImageView stickerView;
    private TextView recallStatusView;
    private ImageView statusView;

    /**
     * Set by bind and cleared by recycle; read through getStickerId, which maps null to an empty
     * string.
     */
    private String stickerId;

    /**
     * Created once in createView and reused by every bind, so each new Glide load targets the same
     * view; the second constructor argument is the loop count Glide 3 accepts for animated
     * drawables.
     */
    private com.bumptech.glide.request.target.GlideDrawableImageViewTarget stickerTarget;

    public StickerMessageHolder(Context context, boolean incoming, DataStore repository,StickerClickListener listener,AnalyticsTracker analytics) {
        this.context = context;
        this.incoming = incoming;
        this.repository = repository;
        this.listener = listener;
        this.analytics = analytics;
    }
    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        int layoutId = this.incoming ? R.layout.chat_bubble_sticker_incoming : R.layout.chat_bubble_sticker_outgoing;
        View view = inflater.inflate(layoutId, parent, false);
        if (this.incoming) {
            this.senderView = (TextView) view.findViewById(R.id.message_sender);
        } else {
            this.statusView = (ImageView) view.findViewById(R.id.message_status);
            this.recallStatusView = (TextView) view.findViewById(R.id.sticker_recall_status);
        }
        this.dateView = (TextView) view.findViewById(R.id.message_date);

        this.stickerView = (ImageView) view.findViewById(R.id.message_sticker);
        // The click hands this holder to the listener, which can then call openStickerDetails for
        // the bound sticker.
        this.stickerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("Sticker Clicked", StickerMessageHolder.class);
                if (StickerMessageHolder.this.listener != null){
                    StickerMessageHolder.this.listener.onStickerClicked(StickerMessageHolder.this);
                }
            }
        });
        // make sure we don't add context menu unless its for a activity
        if ( this.context instanceof Activity) {
            this.stickerView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (view == null) {
                        return false;
                    }
                    ((Activity) StickerMessageHolder.this.context).openContextMenu(view);
                    return true;
                }
            });
        }
        this.stickerTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(this.stickerView, 2);
        return view;
    }

    @Override
    public void bind(Object object, int position) throws TaskException {
        MessageItem item = (MessageItem) object;

        Message2 message = item.message;
        this.dateView.setText(TimeFormatter.formatTime(this.context, message.timestamp));

        if (this.incoming) {
            Contact2 sender = this.repository.getContact(message.senderUri);
            // showDetails controls whether the sender name is shown; its colour follows the bubble
            // side's header colour.
            if (item.showDetails) {
                this.senderView.setVisibility(View.VISIBLE);
                this.senderView.setText(MessageFormatter.rawDisplayName(sender));
                final ChatActivityConfig.BubbleSide side = item.side;
                this.senderView.setTextColor(this.senderView.getResources().getColor(side.headerColorRes));
            } else {
                this.senderView.setVisibility(View.GONE);
            }
        } else {
            MessageViewHelper.updateStatusIcon(item.statusInfo, message, statusView);
            // The retraction icon is applied to the same view after the status icon, so it
            // replaces the status icon when retraction is enabled and details are shown.
            if (!message.incoming && Alaska.getMainModel().isRetractionEnabled() && item.showDetails) {
                MessageViewHelper.setRetractionIcon(message.getRecallStatus(), this.statusView);
            }
        }

        // Stored before the lookup because findStickerImage below reads the id from this field.
        this.stickerId = message.stickerId;
        String stickerURL = "";
        // An empty id, or a pack whose exists is not YES, leaves the URL empty; a pack without its
        // own image path falls back to the lowest-id sticker image.
        if (!message.stickerId.isEmpty()) {
            StickerPack stickerPack = this.repository.getSticker(message.stickerId);
            if (stickerPack.exists == TriState.YES) {
                stickerURL = stickerPack.imagePath;
                if (stickerURL.isEmpty()) {
                    StickerImage image = findStickerImage();
                    stickerURL = image.imagePath;
                }
            }
        }

        try {
            // The sticker is loaded as a square of the configured message height.
            int height = this.stickerView.getContext().getResources().getDimensionPixelSize(R.dimen.conversation_sticker_message_height);
            int width = height;
            // The signature is built from the URL, and SOURCE caches the original download on
            // disk, so the cached image is keyed by its URL.
            com.bumptech.glide.Glide.with(this.stickerView.getContext())
                    .load(stickerURL)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE)
                    .signature(ImageUtil.createImageKey(this.stickerView.getContext(), stickerURL))
                    .centerCrop()
                    .dontAnimate()
                    .override(width, height)
                    .fitCenter()
                    .into(this.stickerTarget);
        } catch (Exception e) {
            // Any load error is only logged, so the recall status below is still updated.
            AppLogger.logError("Sticker Holder", e.getMessage());
        }

        // Show the retraction-failed notice for failed messages
        if(recallStatusView != null) {
            // recallStatusView exists only in the outgoing layout, so incoming messages skip this.
            if (message.state == Message2.MessageState.Failed) {
                this.recallStatusView.setVisibility(View.VISIBLE);
                this.recallStatusView.setText(R.string.conversation_retraction_failed);
                this.recallStatusView.setTextColor(Alaska.getInstance().getResources().getColor(R.color.chat_bubble_error_outgoing));
            } else {
                this.recallStatusView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Open Sticker Details screen
     * @param activity  If activity is null the screen is started from the context without a purchase result
     */
    public void openStickerDetails(final Activity activity) {
        // The lookup runs as a TaskRunner task because the pack and image queries can still be
        // pending.
        TaskRunner.run(new Task2() {
            // The activity passed in receives this code in its result when the details screen
            // finishes.
            private final int requestCode = 10;

            // Returns false while the sticker or its image is still loading.
            @Override
            public boolean run() throws TaskException {
                // Read on each run, so after recycle the id is empty and the task finishes at once
                // without launching anything.
                final String stickerId = getStickerId();

                boolean done = true;

                if (!TextUtils.isEmpty(stickerId)) {
                    StickerPack stickerPack = StickerMessageHolder.this.repository.getSticker(stickerId);
                    StickerImage image = findStickerImage();

                    // Example: a pack that exists with an image still MAYBE gives false; both NO
                    // gives true without opening the screen.
                    done = image.exists != TriState.MAYBE && stickerPack.exists != TriState.MAYBE;

                    // The details screen opens only when both the pack and its image exist.
                    if (image.exists == TriState.YES && stickerPack.exists == TriState.YES) {
                        String stickerImageId = image.imagePath;
                        String packId = stickerPack.collectionId;

                        Intent detailIntent = new Intent(StickerMessageHolder.this.context, StickerDetailsActivity.class);
                        detailIntent.putExtra("pack_id", packId);
                        detailIntent.putExtra("showStickerDetail", stickerImageId);
                        detailIntent.putExtra("externalStickerId", stickerPack.externalId);
                        detailIntent.putExtra("viewSource", ConfigEntries.ViewSourceKind.FullSticker);

                        if (activity != null) {
                            detailIntent.putExtra("updateAfterPurchase", true);
                            activity.startActivityForResult(detailIntent, requestCode);
                        } else {
                            StickerMessageHolder.this.context.startActivity(detailIntent);
                        }
                        // The click is tracked only when the details screen was actually started.
                        StickerMessageHolder.this.analytics.track(StickerEvents.stickerClick(stickerPack.packId , stickerPack.externalId));
                    }
                }
                return done;
            }
        });
    }

    @Override
    public void recycle() {
        // Clearing the id makes later findStickerImage and openStickerDetails calls see an empty
        // id; the sticker image itself is not cleared here.
        this.stickerId = null;
        if (null != this.senderView) {
            this.senderView.setText(null);
        }
        if (null != this.dateView) {
            this.dateView.setText(null);
        }
        if (null != this.statusView) {
            this.statusView.setImageDrawable(null);
        }
    }

    @Override
    public List<View> getViews() {
        // Only the sticker image is returned, not the date, sender or status views.
        return Collections.singletonList(this.stickerView);
    }

    /**
     * Returns the image with the smallest numeric id for the bound sticker, or a placeholder with
     * exists MAYBE.
     */
    StickerImage findStickerImage() {
        StickerImage defaultImage = new StickerImage();
        defaultImage.exists = TriState.MAYBE;

        StickerImageRequest request = new StickerImageRequest();
        request.setStickerId(getStickerId());

        QueryResult result = this.repository.getStickerImages(request);

        StickerImage bestImage;
        // A pending query returns the placeholder so callers know the data is still loading.
        if (result.isPending()) {
            bestImage = defaultImage;
        } else {
            bestImage = null;
            // Keep the image with the lowest id.
            for (StickerImage image : (List<StickerImage>) result.get()) {
                // Ids must parse as longs; example: ids 12, 7 and 30 select the image with id 7.
                if (bestImage == null || Long.parseLong(bestImage.id) > Long.parseLong(image.id)) {
                    bestImage = image;
                }
            }

            // An empty result also yields the MAYBE placeholder, the same as a pending query.
            if (bestImage == null) {
                AppLogger.logWarning("No StickerImage found for stickerId " + this.stickerId);
                bestImage = defaultImage;
            }
        }

        return bestImage;
    }

    // Returns the bound sticker id, or an empty string if there is none.
    final String getStickerId() {
        return (this.stickerId != null ? this.stickerId : "");
    }
}
