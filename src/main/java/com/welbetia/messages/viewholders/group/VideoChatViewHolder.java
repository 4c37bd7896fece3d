package com.welbetia.messages.viewholders.group;

import android.app.Activity;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaseActivity;
import com.welbetia.model.Message2;
import com.welbetia.calendar.TransferState;
import com.welbetia.media.VideoFileUtil;
import com.welbetia.messages.view.NewVideoChatBubbleView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.ui.messages.MessageActionListener;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.util.FileUtils2;
import com.welbetia.util.image.ImageLoader;
import com.welbetia.util.image.PictureLoader;
import com.welbetia.util.time.DurationFormatter;
import com.garrobex.iceberg.Logger2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Shows a video preview inside the chat message bubble with actions to play, download or retry the attachment.
 */
public final class VideoChatViewHolder extends BaseMessageHolder {

    private ObservingImageView imageThumbnail;
    private NewVideoChatBubbleView bubbleView;
    private boolean bodyEmpty;

    /**
     * Action listener for starting media actions
     */
    final MessageActionListener mediaActions;

    /**
     * Decodes a frame of the video into a bitmap for the preview.
     */
    private final FileDescriptorBitmapDecoder downsampler;

    /**
     * Transformation applied to incoming thumbnails.
     */
    private final PictureLoader transformation;

    /**
     * Receives the size resolved for a chat bubble image.
     */
    public interface ImageSizeListener {

        /**
         * Notifies the listener that we were able to resolve a size that this chat bubble should use.
         */
        void onSizeResolved(Point absoluteSize);
    }

    /**
     * Handles taps on outgoing attachments: plays, downloads or retries the attachment.
     */
    private final class AttachmentClickListener implements View.OnClickListener {
        private final String messageId;
        private final TransferState transfer;

        /**
         * Creates an attachment click listener instance.
         *
         * @param messageId The id of the message with media.
         * @param transfer  The source of truth for the attachment's data.
         */
        private AttachmentClickListener(String messageId, TransferState transfer) {
            this.messageId = messageId;
            this.transfer = transfer;
        }

        @Override
        public void onClick(View v) {
            // The message is re-read at tap time to get its ids. The transfer status used is the
            // one captured when the listener was created at bind time.
            Message2 msg = Alaska.getBbidModel().getMessage(messageId);
            // Outgoing attachments: a failed transfer is retried with retryMedia, and other
            // statuses such as InProgress do nothing.
            switch (transfer.status) {
                case NotDownloaded:
                    mediaActions.onImageSelected(msg.conversationId, msg.messageId);
                    break;
                case Success:
                    mediaActions.onVideoSelected(FileUtils2.resolvePath(transfer.path));
                    break;
                case Failed:
                    mediaActions.onMessageOpened(msg.conversationId, msg.messageId);
                default:
                    break;
            }
        }
    }

    /**
     * Handles taps on incoming attachments: plays or downloads the attachment.
     */
    private final class AttachmentRetryClickListener implements View.OnClickListener {

        private final String messageId;
        private final TransferState transfer;

        /**
         * AttachmentRetryClickListener instance
         *
         * @param messageId is the id of the message with media
         * @param transfer  State defining source of truth for the attachment data.
         */
        private AttachmentRetryClickListener(final String messageId, final TransferState transfer) {
            this.messageId = messageId;
            this.transfer = transfer;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(final View view) {
            Message2 msg = Alaska.getBbidModel().getMessage(messageId);
            // Incoming attachments: a failed transfer is downloaded again rather than retried.
            switch (transfer.status) {
                case NotDownloaded:
                case Failed:
                    mediaActions.onImageSelected(msg.conversationId, msg.messageId);
                    break;
                case Success:
                    mediaActions.onVideoSelected(FileUtils2.resolvePath(transfer.path));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View createContentView() {
        bubbleView = new NewVideoChatBubbleView(getActivity());
        // Binds the annotated fields of this holder against the bubble view.
        ButterKnife.bind(this, bubbleView);

        imageThumbnail = bubbleView.getImageThumbnail();
        // Automatic cleanup on detach is turned off so the thumbnail survives being detached.
        // recycle() calls cleanup() explicitly instead.
        imageThumbnail.setCleanupOnDetachedFromWindow(false);
        return bubbleView;
    }

    /**
     * Constructor
     */
    public VideoChatViewHolder(Activity activity, boolean isIncoming, ImageLoader imageLoader, MessageActionListener mediaActions) {
        super(activity, isIncoming, imageLoader);
        this.mediaActions = mediaActions;
        this.transformation = new PictureLoader(activity);
        // The frame decoder is built once per holder and reused on every bind. It draws bitmaps
        // from Glide's shared pool and prefers ARGB_8888.
        BitmapPool bitmapPool = Glide.get(activity).getBitmapPool();
        VideoBitmapDecoder decoder = new VideoBitmapDecoder();
        downsampler = new FileDescriptorBitmapDecoder(decoder, bitmapPool, DecodeFormat.PREFER_ARGB_8888);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<View> getViews() {
        return Collections.singletonList(bubble.container);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindMessage(DecoratedMessage message) {
        // Reads the current message from the model by primary key instead of using the decorated
        // copy.
        final Message2 msg = Alaska.getBbidModel().getMessage(message.message.getPrimaryKey());

        try {
            // Malformed transferData throws JSONException here. The catch branch then shows an
            // empty square placeholder.
            final TransferState transfer = new TransferState(msg.transferData);

            // update the body
            final TextView messageBody = bubble.messageBody;
            if (TextUtils.isEmpty(transfer.caption)) {
                messageBody.setVisibility(View.GONE);
                // bodyEmpty drives isStatusShown() and getDateView(). With no caption, the status
                // and date appear inside the video bubble.
                bodyEmpty = true;
                bubbleView.setContainerStatusVisibility(View.VISIBLE);
            } else {
                MessageViewHelper.setTextScale(messageBody, message.fontScale.get().floatValue());
                messageBody.setText(transfer.caption);
                messageBody.setVisibility(View.VISIBLE);
                bodyEmpty = false;
                bubbleView.setContainerStatusVisibility(View.GONE);
            }

            // skip loading the preview while the activity reports it is busy
            if (!(getActivity() instanceof BaseActivity) || !((BaseActivity) getActivity()).isBusy()) {
                // Hosts that are not a BaseActivity always load the preview. A busy BaseActivity
                // skips both sizing and loading for this bind.
                final Activity activity = getActivity();
                final String previewPath = FileUtils2.resolvePath(transfer.path);
                final String thumbnailPath = FileUtils2.resolvePath(transfer.thumbnailPath);

                // incoming videos that are not yet transferred show the thumbnail,
                // everything else shows a frame decoded from the video file
                if (transfer.status != TransferState.Result.Success && isIncoming) {
                    // Incoming, untransferred video has no local file yet, so size comes from the
                    // thumbnail.
                    Point size = MessageViewHelper.getChatBubbleSize(activity, thumbnailPath);
                    setViewSize(imageThumbnail, size);
                    Glide.with(activity).load(thumbnailPath)
                            .transform(transformation)
                            .into(imageThumbnail);
                } else {
                    // Size is the video's own dimensions scaled to fit a chat bubble.
                    Point size = VideoFileUtil.getVideoSize(previewPath);
                    Point dimensions = MessageViewHelper.getChatBubbleSizeFor(activity, size.x, size.y);
                    setViewSize(imageThumbnail, dimensions);

                    // Decodes a frame of the video file through the shared downsampler.
                    Glide.with(activity).load(previewPath).asBitmap().videoDecoder(downsampler).into(imageThumbnail);
                }
            }

            //load the video duration
            bubbleView.setDuration(DurationFormatter.format(transfer.duration));

            switch (transfer.status) {
                case Success:
                    bubbleView.showPlay();
                    break;
                case InProgress:
                    bubbleView.showProgress();
                    break;
                case NotDownloaded:
                    bubbleView.showDownload();
                    // With auto-download on, every bind of a NotDownloaded message requests the
                    // download again.
                    if (Alaska.getInstance().getAppComponent().getSettings().isAutoDownloadEnabled()) {
                        mediaActions.onImageSelected(msg.conversationId, msg.messageId);
                    }
                    break;
                default:
                    // Failed and any unlisted status show the reload action.
                    bubbleView.showReload();
                    break;
            }

            final String messageId = msg.getPrimaryKey();
            // Incoming and outgoing differ only in how a failed transfer is handled on tap.
            final View.OnClickListener clickListener = isIncoming ? new AttachmentRetryClickListener(messageId, transfer) : new AttachmentClickListener(messageId, transfer);
            imageThumbnail.setOnClickListener(clickListener);
        } catch (JSONException e) {
            Logger2.logThrowable(e);

            // When transfer data cannot be parsed, the thumbnail becomes a square whose side is
            // the bubble image holder width.
            final int dimensionPixelSize = getActivity().getResources().getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_image_holder_width);
            final Point size = new Point(dimensionPixelSize, dimensionPixelSize);
            setViewSize(imageThumbnail, size);
            imageThumbnail.setImageDrawable(null);
        }
    }

    @Override
    public void recycle() {
        // Glide.clear cancels any pending load, so a late result does not land in a reused view.
        imageThumbnail.cleanup();
        Glide.clear(imageThumbnail);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStatusShown() {
        // we define the status as "shown" if the body is empty
        return bodyEmpty;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TextView getDateView() {
        // Without a caption the date shown is the one inside the video bubble; otherwise it is the
        // base holder's.
        if (bodyEmpty) {
            return bubbleView.getTextMessageDate();
        }
        return super.getDateView();
    }
}
