/*
 * Renders a picture-transfer message: an image inside a custom message view, an optional caption
 * in the bubble and, when showProgress is set, a row that shows higher-quality download progress,
 * a transfer status or a button to request a higher-quality copy. createContentView builds the
 * view and caches its parts. On every bind, bindContent reads the file transfer from the store,
 * then resets and reapplies each reused control. A blank caption sets textOnly, which moves date
 * and status display from the bubble into the picture view. Taps open the full picture viewer from
 * a task, and recycle clears per-message state and cancels any image load.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.messages.view.BbmPictureMessageView;
import com.welbetia.model.Conversation;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.DataStore;
import com.welbetia.model.FileTransfer;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.activities.ConversationPictureViewerActivity;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.util.Arrays;
import java.util.List;

public class NewPictureHolder extends ChatBubbleViewHolder {

    /**
     * Bound message; read by the click task and by the higher-quality request listener, and
     * cleared by recycle.
     */
    Message2 message;
    final DataStore store;
    private BbmPictureMessageView messageView;
    private ObservingImageView pictureView;
    private GlideDrawableImageViewTarget glideTarget;
    private ProgressBar progressBar;
    private final boolean showProgress;
    private TextView hdButton;
    /**
     * True when the caption is blank; drives hidesDateTime, getDateView, getStatusIcon and
     * isMirrored.
     */
    private boolean textOnly = false;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        messageView = new BbmPictureMessageView(getActivity());
        ButterKnife.bind(this, messageView);
        pictureView = messageView.getBBMPicture();
        progressBar = messageView.getProgressBar();
        hdButton = messageView.getRequestHD();
        pictureView.setCleanupOnDetachedFromWindow(false);
        // One target is reused for every load; the 2 is Glide's maximum loop count, so an animated
        // GIF plays twice and then stops.
        glideTarget = new GlideDrawableImageViewTarget(pictureView, 2);
        return messageView;
    }

    public NewPictureHolder(Activity context, DataStore store, boolean showProgress) {
        super(context, showProgress);
        this.showProgress = showProgress;
        this.store = store;
    }

    @Override
    public List<View> getViews() {
        return Arrays.asList(pictureView, bubble.container);
    }

    @Override
    public void bindContent(MessageItem item) throws TaskException {
        // Text and listener are reset first because the holder is reused; later steps set them
        // again only when their own condition holds.
        hdButton.setText(R.string.hd_button_text_new);
        hdButton.setOnClickListener(null);
        message = item.message;
        String caption = store.getFileTransfer(item.message.fileTransferId).caption;
        bubble.setText(caption);
        // A blank caption sets textOnly, which decides further down where the date and status
        // appear.
        textOnly = StringUtils.isBlank(caption);
        final Message2 msg = item.message;
        final FileTransfer transfer = store.getFileTransfer(msg.fileTransferId);
        // Hidden by default; each status step below that applies makes it visible again.
        messageView.getProgressContainer().setVisibility(View.GONE);
        // A low-quality transfer in a progress-showing holder gets an empty square placeholder at
        // the fixed bubble width instead of an image.
        if (showProgress && !transfer.higherQuality) {
            final int size = getActivity().getResources().getDimensionPixelSize(R.dimen.new_conversation_chat_bubble_image_holder_width);
            setViewSize(pictureView, new Point(size, size));
            pictureView.setImageDrawable(null);
        } else if (transfer.downloaded) {
            // Animated GIFs, and transfers with no preview path, load from the local file instead
            // of the preview.
            final boolean isGif = ImageUtil.isAnimatedGif(transfer.localPath);
            String imagePath = transfer.previewPath;
            if (TextUtils.isEmpty(imagePath) || isGif) {
                imagePath = transfer.localPath;
            }
            // The bubble size is computed from the chosen file and applied before the load starts.
            final Point size = MessageViewHelper.getChatBubbleSize(getActivity(), imagePath);
            setViewSize(pictureView, size);
            // No load is started once the activity is finishing.
            if (!getActivity().isFinishing()) {
                Glide.with(getActivity()).load(imagePath)
                        .into(glideTarget);
            }
        }

        // Handle filetransfer states and progress bar visibility
        if (showProgress && transfer.phase == FileTransfer.TransferPhase.Progressing && transfer.higherQuality) {
            // Progress shows only while a higher-quality copy is arriving; e.g. 300000 of 1200000
            // transferred bytes fills a quarter of the bar.
            messageView.getProgressContainer().setVisibility(View.VISIBLE);
            hdButton.setText(R.string.filetransfer_status_receivinghigherqualitypicture);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax((int) transfer.totalBytes);
            progressBar.setProgress((int) transfer.transferredBytes);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        // Let the user request a higher quality picture
        if (showProgress && transfer.showRequestHd) {
            messageView.getProgressContainer().setVisibility(View.VISIBLE);
            // The listener asks the store for the higher-quality copy; any showStatus call later
            // in this method removes it again.
            hdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    store.send(DataStore.AppRequestFactory.requestHigherQuality(message.fileTransferId));
                }
            });
        }

        // Request sent means the phase is RequestHigherQuality and the user has asked for HD.
        final boolean requestSent = transfer.phase == FileTransfer.TransferPhase.RequestHigherQuality && transfer.requestedHd;
        if (requestSent) {
            showStatus(R.string.new_filetransfer_status_requesthigherquality);
        }

        // Runs after the request-sent status, so a Declined or cancelled result overwrites that
        // text; any other status leaves the earlier text in place.
        switch (transfer.requestStatus) {
            case Declined:
                showStatus(R.string.picture_transfer_status_requesthigherqualitypicturedenied);
                break;
            case LocalCancel:
            case RemoteCancel:
                showStatus(R.string.filetransfer_status_requesthigherqualitypicturecanceled);
                break;
        }

        // With textOnly, date and status come from the picture view and the bubble's own row is
        // hidden; otherwise it is the reverse.
        if (textOnly) {
            messageView.getStatusContainer().setVisibility(View.VISIBLE);
            bubble.dateTimeStatusContainer.setVisibility(View.GONE);
        } else {
            messageView.getStatusContainer().setVisibility(View.GONE);
            bubble.dateTimeStatusContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean hidesDateTime() {
        return textOnly;
    }

    @Override
    public TextView getDateView() {
        // Must match the container that bindContent made visible: the picture view's date when
        // textOnly is set, the bubble's otherwise.
        return textOnly ? messageView.getPictureMessageDate() : super.getDateView();
    }

    @Override
    public ImageView getStatusIcon() {
        return textOnly ? messageView.getPictureMessageStatus() : super.getStatusIcon();
    }

    @Override
    public boolean isMirrored() {
        // textOnly forces the mirrored layout whatever the base class would choose.
        return textOnly || super.isMirrored();
    }

    /**
     * Puts a status text in the button row and removes its listener, so the row can no longer
     * request HD; e.g. showRequestHd combined with a Declined status leaves the row reading denied
     * and not clickable. Does nothing without showProgress.
     */
    private void showStatus(final int statusStringResId) {
        if (showProgress) {
            messageView.getProgressContainer().setVisibility(View.VISIBLE);
            hdButton.setText(statusStringResId);
            hdButton.setOnClickListener(null);
        }
    }

    @OnLongClick(R.id.message_picture_attachment)
    boolean onImageLongClick() {
        getActivity().openContextMenu(messageView);
        return true;
    }

    @OnClick(R.id.message_picture_attachment)
    void onImageClicked() {
        AppLogger.logGestureEvent("PictureTransfer Clicked", NewPictureHolder.class);
        if (message != null) {
            // Lookups run in a Task2 whose run returns false while the transfer's existence or the
            // conversation's protected state is still MAYBE, and true once it has acted or found
            // nothing to do.
            TaskRunner.run(new Task2() {
                @Override
                public boolean run() throws TaskException {
                    // A message with no transfer id finishes at once, with nothing to open.
                    if (TextUtils.isEmpty(message.fileTransferId)) {
                        return true;
                    }
                    FileTransfer transfer = store.getFileTransfer(message.fileTransferId);

                    Conversation conversation = store.getConversation(message.conversationId);
                    if (transfer.exists == TriState.MAYBE || conversation.protectedState == TriState.MAYBE) {
                        return false;
                    }
                    // if downloaded then show the picture view screen
                    if (transfer.localPath != null && !transfer.localPath.isEmpty()) {
                        // Only a transfer with a local file opens the viewer; the extras carry the
                        // conversation uri, the message key, and whether the viewer is read-only
                        // and whether sharing is disabled.
                        final Intent intent = new Intent(getActivity(), ConversationPictureViewerActivity.class);
                        intent.putExtra("groupUri", conversation.uri);
                        intent.putExtra("pictureKey", message.getPrimaryKey());
                        intent.putExtra("readOnly", ConversationUtil.isReadOnly(conversation));
                        intent.putExtra("disableShare", PassphraseUtil.isShareDisabled(conversation));
                        getActivity().startActivity(intent);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void recycle() {
        message = null;
        textOnly = false;
        // Cancels any pending load into the shared target and releases its image before the holder
        // shows another message.
        Glide.clear(glideTarget);
    }
}
