/*
 * Renders a video message bubble from a MessageItem, taking duration, caption and availability
 * from a MediaItemModel parsed from the message context's JSON. createView must run first: it
 * builds the bubble through the subclass's createBubbleHolder, binds the four content views and
 * passes the same content view to a VideoStatusHolder that owns the six status views. bind either
 * shows an error layout when the JSON cannot be parsed, or fills the views, wires thumbnail taps
 * to onVideoClick, shows one status view for the availability and then calls onMediaItemBound.
 */
package com.welbetia.ui.messages;

import android.content.Context;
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
import com.welbetia.model.MessageContext;
import com.welbetia.models.MediaItemModel;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.widget.CircularProgressBar;
import com.welbetia.util.VisibilityUtils;
import com.welbetia.util.time.DurationFormatter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

abstract class VideoHolder implements BindableItem<MessageItem>, BubbleHandler {
    protected final Context context;
    protected MessageListener2 listener;
    /**
     * Created in createView; keeps the status views and their visibility group apart from this
     * holder's own bound fields.
     */
    private VideoStatusHolder statusHolder;
    private View bubbleView;

    protected BubbleHolder bubbleHolder;
    /**
     * Built once in the constructor from Glide's shared bitmap pool; this class only creates and
     * stores it.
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

    public VideoHolder(Context context, MessageListener2 listener) {
        this.context = context;
        this.listener = listener;

        com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool = com.bumptech.glide.Glide.get(context).getBitmapPool();
        com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder resourceDecoder = new com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder();
        bitmapTransformation = new com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder(resourceDecoder, pool, com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        bubbleHolder = createBubbleHolder(inflater, parent);
        bubbleView = bubbleHolder.inflateContent(inflater, R.layout.chat_bubble_video);
        ButterKnife.bind(this, bubbleView);
        // Must come after inflation: the status holder binds its six views from this same content
        // view.
        statusHolder = new VideoStatusHolder(bubbleView);
        bubbleHolder.styleTextViews();
        bubbleHolder.registerTextView(caption);
        videoThumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        return bubbleHolder.getView();
    }

    @Override
    public void bind(final MessageItem item, int position) throws TaskException {
        final Message2 message = item.message;
        // The context is found by the message's contextId, and it is the context's JSON, not the
        // message's, that is parsed below.
        final MessageContext messageContext = Alaska.getMainModel().getMessageContext(message.contextId);
        this.bubbleHolder.bind(item);
        final MediaItemModel mediaItem = toMediaItem(messageContext);
        // Null means the context JSON failed to parse: a "--:--" duration, no thumbnail or click
        // handler, hidden caption and progress, and the error view, and onMediaItemBound is not
        // called.
        if (mediaItem == null) {
            videoDuration.setText("--:--");
            videoThumbnail.setImageBitmap(null);
            caption.setVisibility(View.GONE);
            videoThumbnail.setOnClickListener(null);
            progress.setVisibility(View.GONE);
            statusHolder.visibilityGroup.showOnly(statusHolder.error);
        } else {
            // The handler captures this bind's message, media item and context; the next bind or
            // recycle replaces it.
            videoThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVideoClick(message, mediaItem, messageContext);
                }
            });
            videoDuration.setText(DurationFormatter.format(mediaItem.duration));

            if (TextUtils.isEmpty(mediaItem.caption)) {
                caption.setVisibility(View.GONE);
            } else {
                //Update the caption text with scaled text
                float textScale = item.textScale.get();
                MessageViewHelper.setTextScale(caption, textScale);
                caption.setText(mediaItem.caption);
                caption.setVisibility(View.VISIBLE);
            }

            // The circular progress is visible only while availability is InProgress and hidden in
            // every other case.
            progress.setVisibility(MediaItemModel.Availability.InProgress == mediaItem.availability ? View.VISIBLE : View.GONE);

            // Any availability other than InProgress, NotDownloaded and Available falls to default
            // and shows the reload view; listing default first does not change which case matches.
            switch (MediaItemModel.Availability.from(mediaItem.availability)) {
                default:
                    statusHolder.visibilityGroup.showOnly(statusHolder.reload);
                    break;
                case InProgress:
                    statusHolder.visibilityGroup.showOnly(statusHolder.infiniteProgress);
                    break;
                case NotDownloaded:
                    statusHolder.visibilityGroup.showOnly(statusHolder.imgNotDownloaded);
                    break;
                case Available:
                    statusHolder.visibilityGroup.showOnly(statusHolder.play);
                    break;
            }
            onMediaItemBound(mediaItem);
        }
    }

    /**
     * Prints the stack trace and returns null when the JSON is malformed; bind treats null as the
     * error case.
     */
    private static MediaItemModel toMediaItem(MessageContext message) {
        MediaItemModel mediaItem = null;
        try {
            mediaItem = new MediaItemModel(message.json);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return mediaItem;
    }

    @Override
    public void recycle() {
        // Clears the thumbnail and its click handler so the reused view keeps nothing from its
        // last message; the rest is reset by the next bind.
        bubbleHolder.recycle();
        videoThumbnail.setImageBitmap(null);
        videoThumbnail.setOnClickListener(null);
    }

    @Override
    public List<View> getViews() {
        return Collections.singletonList(bubbleView);
    }

    protected static void setViewSize(View view, Point viewSize) {
        // Point.x becomes the width and Point.y the height, in pixels; getLayoutParams() must be
        // non-null or this throws.
        view.getLayoutParams().width = viewSize.x;
        view.getLayoutParams().height = viewSize.y;
    }

    /**
     * Called on a thumbnail tap with the values captured when the row was bound.
     */
    protected abstract void onVideoClick(Message2 message, MediaItemModel mediaItem, MessageContext messageContext);

    /**
     * Called at the end of a successful bind, after every view is set.
     */
    protected abstract void onMediaItemBound(MediaItemModel mediaItem);

    /**
     * Called first in createView; the returned holder owns the outer bubble view.
     */
    protected abstract BubbleHolder createBubbleHolder(LayoutInflater inflater, ViewGroup parent);

    /**
     * Binds and groups the six status views so bind can pick one to show through showOnly.
     */
    public static class VideoStatusHolder {
        @BindView(R.id.chat_video_error)
        View error;
        @BindView(R.id.chat_video_play)
        View play;
        @BindView(R.id.chat_video_not_downloaded)
        View imgNotDownloaded;
        @BindView(R.id.chat_video_reload)
        View reload;
        @BindView(R.id.progress_file_transfer_layout)
        View progressFileTransferLayout;
        @BindView(R.id.infinite_progress)
        View infiniteProgress;

        final VisibilityUtils.VisibilityGroup visibilityGroup = new VisibilityUtils.VisibilityGroup();

        public VideoStatusHolder(View view) {
            ButterKnife.bind(this, view);
            // Runs after binding so the list holds the bound views rather than nulls.
            visibilityGroup.setViews(Arrays.asList(error, play, imgNotDownloaded, reload, progressFileTransferLayout, infiniteProgress));
        }
    }
}
