/*
 * Renders a video message inside a bubble provided by ChatBubbleViewHolder. createContentView
 * builds a NewVideoChatBubbleView. bindContent reads a MediaItemModel from the message context and
 * sets the caption, thumbnail, duration and an action icon chosen by availability. It then
 * attaches a click listener that forwards play, download or open actions to MessageListener2.
 * messageBodyEmpty, set on each bind, decides whether the date and status views come from the
 * video bubble or from the base holder. Any exception while binding is logged and replaced with an
 * empty square image.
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

import butterknife.ButterKnife;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.media.VideoFileUtil;
import com.welbetia.messages.view.NewVideoChatBubbleView;
import com.welbetia.messages.viewholders.ChatBubbleViewHolder;
import com.welbetia.models.MediaItemModel;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.util.FileUtils2;
import com.welbetia.util.image.PictureLoader;
import com.welbetia.util.time.DurationFormatter;
import com.garrobex.iceberg.Logger2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.util.Collections;
import java.util.List;

// Displays a video chat card in the conversation
public final class VideoChatViewHolder extends ChatBubbleViewHolder {
    /**
     * Receives play, download and open requests from both thumbnail click listeners.
     */
    final MessageListener2 listener;

    private NewVideoChatBubbleView bubbleView;
    private ObservingImageView thumbnailView;
    /**
     * Built once in the constructor from Glide's bitmap pool, then reused to decode a frame from
     * the full video file.
     */
    private final com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder decodeOptions;    // For use when images are available
    /**
     * Applied as a BitmapTransformation when the thumbnail file is loaded instead of the video.
     */
    private final PictureLoader pictureLoader;  // For use in the case of a missing file
    /**
     * True when the last bound caption was empty; hidesDateTime, getDateView and getStatusIcon all
     * read it.
     */
    private boolean messageBodyEmpty;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        bubbleView = new NewVideoChatBubbleView(getActivity());
        bubbleView.getMessageStatusView().setVisibility(View.VISIBLE);
        // ButterKnife binds this holder's annotated members to views found in bubbleView.
        ButterKnife.bind(this, bubbleView);
        thumbnailView = bubbleView.getImageThumbnail();
        // Automatic cleanup on detach is turned off; recycle calls cleanup explicitly.
        thumbnailView.setCleanupOnDetachedFromWindow(false);
        return bubbleView;
    }

    public VideoChatViewHolder(Activity activity, boolean showAvatar, MessageListener2 listener) {
        super(activity, showAvatar);
        this.listener = listener;
        pictureLoader = new PictureLoader(activity);


        // The decoder shares Glide's bitmap pool, so frame bitmaps come from and return to the
        // same pool as other Glide loads.
        com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool = Glide.get(activity).getBitmapPool();
        com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder frameBuffer = new com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder();
        decodeOptions = new com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder(frameBuffer, bitmapPool, DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public List<View> getViews() {
        return Collections.singletonList(bubble.container);
    }

    @Override
    public void recycle() {
        // cleanup is needed because automatic cleanup was turned off, and Glide.clear cancels any
        // pending load into the thumbnail.
        thumbnailView.cleanup();
        Glide.clear(thumbnailView);
    }

    @Override
    public void bindContent(MessageItem item) {
        Message2 message = null;
        try {
            message = item.message;

            // The media data is parsed from the payload of the message's context, which is looked
            // up by contextId in the main model.
            MessageContext context = Alaska.getMainModel().getMessageContext(message.contextId);
            MediaItemModel media = new MediaItemModel(context.payload);

            TextView caption = bubble.messageBody;

            // With no caption, the caption view is hidden and the bubble's own status area is
            // shown; setting messageBodyEmpty makes the date and status accessors point to that
            // area.
            if (TextUtils.isEmpty(media.caption)) {
                caption.setVisibility(View.GONE);
                messageBodyEmpty = true;
                bubbleView.setContainerStatusVisibility(View.VISIBLE);
            } else {
                MessageViewHelper.setTextScale(caption, item.textScale.get());
                caption.setText(media.caption);
                caption.setVisibility(View.VISIBLE);
                messageBodyEmpty = false;
                bubbleView.setContainerStatusVisibility(View.GONE);
            }

            if (!(getActivity() instanceof BaseActivity) || !((BaseActivity)getActivity()).isActivityAlive()) {
                Activity activity = getActivity();
                String fullPath = FileUtils2.resolvePath(media.path);

                String thumbnailPath = FileUtils2.resolvePath(media.thumbnailPath);

                // An unavailable video in a holder with showAvatar set loads its thumbnail file,
                // sized by getChatBubbleSize. Otherwise a frame is decoded from the full video,
                // sized from the video's width and height.
                if (media.availability != MediaItemModel.Availability.Available && showAvatar) {
                    Point size = MessageViewHelper.getChatBubbleSize(activity, thumbnailPath);
                    setViewSize(thumbnailView, size);

                    Glide.with(activity).load(thumbnailPath)
                            .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{pictureLoader}).into(thumbnailView);
                } else {
                    Point videoSize = VideoFileUtil.getVideoSize(fullPath);

                    Point size = MessageViewHelper.getChatBubbleSizeFor(activity, videoSize.x, videoSize.y);

                    setViewSize(thumbnailView, size);

                    Glide.with(activity).load(fullPath)
                            .asBitmap().videoDecoder(decodeOptions).into(thumbnailView);
                }
            }

            // The duration text is set on every bind, whatever the availability.
            bubbleView.setDuration(DurationFormatter.format(media.duration));

            MediaItemModel.Availability availability = MediaItemModel.Availability.from(media.availability);

            // Available shows play, InProgress shows progress and NotDownloaded shows download;
            // any other value, such as Failed, shows reload.
            switch (availability) {
            case Available:
                bubbleView.showPlay();
                break;
            case InProgress:
                bubbleView.showProgress();
                break;
            case NotDownloaded:
                bubbleView.showDownload();
                break;
            default:
                bubbleView.showReload();
                break;
            }

            View.OnClickListener onClickListener;
            // showAvatar picks the listener: the tap listener downloads on Failed, while the
            // action listener opens the media instead.
            if (showAvatar) {
                onClickListener = new ThumbnailTapListener(media, context);
            } else {
                onClickListener = new ThumbnailActionListener(media, message, context);
            }
            thumbnailView.setOnClickListener(onClickListener);

        } catch (Exception e) {
            // The catch wraps the whole bind, so a failed lookup or load still leaves a square
            // placeholder the width of the image holder dimension.
            Logger2.logThrowable(e);

            // Swallow exception so that the message view is not empty.
            // Show an empty image at the default image holder size
            int imageWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_image_holder_width);
            Point size = new Point(imageWidth, imageWidth);
            setViewSize(thumbnailView, size);
            thumbnailView.setImageDrawable(null);
        }
    }

    @Override
    public boolean hidesDateTime() {
        // True after a bind with an empty caption, so the base holder hides its own date and time.
        return messageBodyEmpty;
    }

    @Override
    public TextView getDateView() {
        return messageBodyEmpty ? bubbleView.getTextMessageDate() : super.getDateView();
    }

    @Override
    public ImageView getStatusIcon() {
        return messageBodyEmpty ? bubbleView.getMessageStatusView() : super.getStatusIcon();
    }

    /**
     * Available opens the resolved path, and NotDownloaded or Failed requests a download by the
     * context id. Other states, such as in progress, do nothing. It compares the raw availability
     * without Availability.from.
     */
    private final class ThumbnailTapListener implements View.OnClickListener {
        private final MediaItemModel item;
        private final MessageContext info;

        ThumbnailTapListener(MediaItemModel item, MessageContext info) {
            this.item = item;
            this.info = info;
        }

        @Override
        public void onClick(View v) {
            if (item.availability == MediaItemModel.Availability.Available) {
                listener.onPathSelected(FileUtils2.resolvePath(item.path));
            } else if ((item.availability == MediaItemModel.Availability.NotDownloaded) || (item.availability == MediaItemModel.Availability.Failed)) {
                // The context id is boxed to a Long for the listener.
                listener.onDownloadRequested(Long.valueOf(info.id));
            }
        }
    }

    /**
     * Converts availability through Availability.from. Available opens the path and NotDownloaded
     * requests a download, while Failed opens the media by conversation uri and message id. Other
     * states do nothing.
     */
    private final class ThumbnailActionListener implements View.OnClickListener {
        private final MediaItemModel item;
        private final Message2 message;
        private final MessageContext info;

        ThumbnailActionListener(MediaItemModel item, Message2 message, MessageContext info) {
            this.item = item;
            this.message = message;
            this.info = info;
        }

        @Override
        public void onClick (View v){
            switch (MediaItemModel.Availability.from(item.availability)) {
                case Available:
                    listener.onPathSelected(FileUtils2.resolvePath(item.path));
                    break;
                case NotDownloaded:
                    listener.onDownloadRequested(Long.valueOf(info.id));
                    break;
                case Failed:
                    listener.onMediaOpened(message.conversationUri, message.messageId);
                    break;
                default:
                    break;
            }
        }
    }
}
