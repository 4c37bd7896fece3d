/*
 * Renders a video message bubble in a group conversation and switches its status views to match
 * the file transfer state read from the message JSON. createView must run first: it builds the
 * bubble through the subclass's createBubbleHolder, binds the views and registers the six status
 * views with visibilityGroup, so later showOnly calls choose among them. bind reloads the message
 * from the model, fills caption and duration, picks a status view and may start an automatic
 * download. Subclasses plug in through onTransferState, onDefaultState and onTransferStateDetails,
 * called before, inside and after the status switch.
 */
package com.welbetia.ui.messages;

import android.app.Activity;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.model.Message2;
import com.welbetia.calendar.TransferState;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.widget.CircularProgressBar;
import com.welbetia.util.VisibilityUtils;
import com.welbetia.util.time.DurationFormatter;
import com.welbetia.util.image.ImageLoader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public abstract class GroupVideoHolder implements BindableItem, BubbleHandler {
    protected final Activity activity;
    protected final ImageLoader imageLoader;
    protected MessageActionListener actionListener;
    protected View bubbleView;
    protected BubbleHolder bubbleHolder;
    /**
     * Built once in the constructor; this class only creates and stores it.
     */
    protected com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder bitmapTransformation;

    @BindView(R.id.message_progress)
    CircularProgressBar progress;
    @BindView(R.id.chat_video_thumbnail)
    ImageView videoThumbnail;
    @BindView(R.id.chat_video_duration)
    TextView videoDuration;
    @BindView(R.id.message_body)
    TextView caption;
    @BindView(R.id.chat_video_error)
    View error;
    @BindView(R.id.chat_video_play)
    View play;
    @BindView(R.id.chat_video_reload)
    View reload;
    @BindView(R.id.chat_video_not_downloaded)
    View imgNotDownloaded;
    @BindView(R.id.progress_file_transfer_layout)
    View progressFileTransferLayout;
    @BindView(R.id.infinite_progress)
    View infiniteProgress;

    /**
     * Empty until createView registers the six status views, so bind and showFailed must not run
     * before createView.
     */
    VisibilityUtils.VisibilityGroup visibilityGroup = new VisibilityUtils.VisibilityGroup();

    public GroupVideoHolder(Activity activity, ImageLoader imageLoader, MessageActionListener actionListener) {
        this.activity = activity;
        this.imageLoader = imageLoader;
        this.actionListener = actionListener;
        // The decoder draws bitmaps from Glide's shared pool for this activity; ARGB_8888 asks for
        // full-colour frames rather than RGB_565.
        com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool = com.bumptech.glide.Glide.get(activity).getBitmapPool();
        com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder resourceDecoder = new com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder();
        bitmapTransformation = new com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder(resourceDecoder, pool, com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        // The subclass supplies the outer bubble; the video layout is inflated into it, and
        // getViews returns that content view while this method returns the outer view.
        bubbleHolder = createBubbleHolder(inflater, parent);
        bubbleView = bubbleHolder.inflateContent(inflater, R.layout.chat_bubble_video);
        // Fills every @BindView field from the content view; the visibility group below needs them
        // non-null.
        ButterKnife.bind(this, bubbleView);
        visibilityGroup.setViews(Arrays.asList(error, play, reload, imgNotDownloaded,
                progressFileTransferLayout, infiniteProgress));
        bubbleHolder.styleTextViews();
        bubbleHolder.registerTextView(caption);
        // Returning false leaves the long press unconsumed, so it passes on to other handlers.
        videoThumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        return bubbleHolder.getView();
    }

    @Override
    public final void bind(Object item, int position) throws TaskException {
        // item must be a DecoratedMessage or the cast throws ClassCastException.
        DecoratedMessage decoratedMessage = (DecoratedMessage) item;
        // The message is reloaded from the model by primary key, so bind shows the stored copy;
        // the new wrapper sets both flags false and keeps conversation, display options and text
        // scale.
        Message2 origMessage = Alaska.getBbidModel().getMessage(decoratedMessage
                .message.getPrimaryKey());
        DecoratedMessage message = new DecoratedMessage(origMessage, false, false, decoratedMessage.conversation,
                decoratedMessage.displayOptions, decoratedMessage.textScale);

        // The bubble is bound before parsing, so it still shows when the JSON is malformed.
        bubbleHolder.bind(message, imageLoader);

        try {
            // Malformed JSON skips the rest of this block; the catch clears the caption and
            // duration and shows the error view.
            TransferState transferState = new TransferState(origMessage.json);

            // isEmpty treats both null and "" as no caption.
            if (TextUtils.isEmpty(transferState.caption)) {
                caption.setVisibility(View.GONE);
            } else {
                //Update the caption text with scaled text
                float textScale = decoratedMessage.textScale.get();
                MessageViewHelper.setTextScale(caption, textScale);
                caption.setText(transferState.caption);
                caption.setVisibility(View.VISIBLE);
            }

            // Runs before the duration text and status view are set here, so those lines override
            // anything the hook writes to them.
            onTransferState(transferState);

            videoDuration.setText(DurationFormatter.format(transferState.duration));

            switch (transferState.status) {
                case Failed:
                    showFailed();
                    break;
                case InProgress:
                    visibilityGroup.showOnly(infiniteProgress);
                    break;
                case NotDownloaded:
                    visibilityGroup.showOnly(imgNotDownloaded);
                    // With auto-download on, each bind that sees NotDownloaded asks the listener
                    // to fetch the file by conversation URI and transfer id; rebinding the same
                    // row in that state asks again.
                    if (Alaska.getInstance().getAppComponent().getSettings().isAutoDownloadEnabled()) {
                        actionListener.onImageSelected(message.message.conversationUri, message.message.fileTransferId);
                    }
                    break;
                case Success:
                    visibilityGroup.showOnly(play);
                    break;
                // Any other status goes to the subclass; the status view left from the previous
                // bind stays unless onDefaultState changes it.
                default:
                    onDefaultState();
                    break;
            }

            // Runs after the status view is chosen; the id is the primary key of the reloaded
            // message.
            onTransferStateDetails(transferState, message.message.getPrimaryKey());
        } catch (JSONException e) {
            e.printStackTrace();
            caption.setVisibility(View.GONE);
            videoDuration.setText("");
            visibilityGroup.showOnly(error);
        }
    }

    @Override
    public void recycle() {
        // Drops the thumbnail bitmap and click handler so the reused view keeps nothing of the old
        // message; caption and status views are reset by the next bind.
        bubbleHolder.recycle();
        videoThumbnail.setImageBitmap(null);
        videoThumbnail.setOnClickListener(null);
    }

    @Override
    public final List<View> getViews() {
        // Returns the inner video content view, not the outer bubble that createView returns.
        return Collections.singletonList(bubbleView);
    }

    protected final void showFailed() {
        // Used by the Failed case and open to subclasses: the reload view replaces whichever
        // status view was showing.
        visibilityGroup.showOnly(reload);
    }

    protected static void setViewSize(View view, Point viewSize) {
        // Point.x becomes the width and Point.y the height, in pixels; getLayoutParams() must be
        // non-null or this throws.
        view.getLayoutParams().width = viewSize.x;
        view.getLayoutParams().height = viewSize.y;
    }

    /**
     * Gets the parsed state right after the caption is set.
     */
    protected abstract void onTransferState(TransferState transferState);

    /**
     * Called first in createView; the returned holder owns the outer bubble view.
     */
    public abstract BubbleHolder createBubbleHolder(LayoutInflater inflater, ViewGroup parent);

    /**
     * Called only for statuses other than Failed, InProgress, NotDownloaded and Success.
     */
    protected abstract void onDefaultState();
    /**
     * Called last on a successful parse, after the status view is chosen.
     */
    protected abstract void onTransferStateDetails(TransferState transferState, String messageId);

}
