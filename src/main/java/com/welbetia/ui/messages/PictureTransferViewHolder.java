/*
 * Displays a file-transfer message as up to two stacked bubbles. One is a text bubble for the
 * caption or a recalled message; the other is a picture bubble with the image, a status line, a
 * progress bar and a button that asks for a higher-quality copy. createView builds both bubbles,
 * wires their click handlers and stacks them in a vertical LinearLayout. bind then sets visibility
 * and content from the FileTransfer it fetches from DataStore for the message. The message field
 * is shared with the click handlers, so taps act on the message bound last; recycle sets it to
 * null.
 */
package com.welbetia.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.model.Conversation;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.DataStore;
import com.welbetia.model.FileTransfer;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.activities.ConversationPictureViewerActivity;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageRecycler;
import com.welbetia.util.image.ImageUtil;
import com.bumptech.glide.Glide;

import java.util.Arrays;
import java.util.List;

/**
 * Shows a bubble view with optional text and picture body.
 */
public final class PictureTransferViewHolder implements BindableItem, BubbleHandler {
    /**
     * Each bubble wraps one content container; getViews exposes the containers, not these
     * wrappers.
     */
    private BubbleHolder pictureBubble;
    private BubbleHolder textBubble;
    private View pictureContainer;
    private View textContainer;
    private ObservingImageView pictureView;
    private View bodyContainer;
    TextView pictureStatusText;
    private View statusContainer;
    ProgressBar progressBar;
    private View hdRequestButtonContainer;
    private LinkifyTextView bodyTextView;
    private final Context context;
    /**
     * Chooses wide or narrow bubble layouts, and only incoming holders report caption taps as the
     * message being opened.
     */
    private final boolean outgoing;
    private final DataStore conversationManager;
    /**
     * When this is non-null and active, the user counts as a joiner and the higher-quality request
     * button stays hidden.
     */
    private final PassphraseUtil.JoinPolicy shareSettings;
    /**
     * Created once in createView and reused for every Glide load, so a new load replaces the
     * previous one in the same view.
     */
    private com.bumptech.glide.request.target.GlideDrawableImageViewTarget pictureTarget;

    /**
     * The message from the latest bind. The click listeners read it when the tap happens, not when
     * they are created.
     */
    private Message2 message;


    public PictureTransferViewHolder(Context context, boolean outgoing, DataStore conversationManager, PassphraseUtil.JoinPolicy shareSettings) {
        this.context = context;
        this.outgoing = outgoing;
        this.conversationManager = conversationManager;
        this.shareSettings = shareSettings;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        // The text body and the picture each get their own bubble.
        if (outgoing) {
            // Outgoing messages use the wide bubble layouts and incoming ones use the narrow
            // layouts, for both the text and the picture bubble.
            textBubble = new BubbleHolder.BubbleLayoutWide(inflater, parent);
            pictureBubble = new BubbleHolder.BubbleLayoutWide(inflater, parent);
        } else {
            textBubble = new BubbleHolder.BubbleLayoutNarrow(inflater, parent);
            pictureBubble = new BubbleHolder.BubbleLayoutNarrow(inflater, parent);
        }

        textContainer = textBubble.inflateContent(inflater, R.layout.chat_bubble_text);
        bodyTextView = (LinkifyTextView) textContainer.findViewById(R.id.message_body);
        bodyTextView.setPenetrateContextMenuTouchEvent(true);
        textBubble.registerTextView(bodyTextView);


        pictureContainer = pictureBubble.inflateContent(inflater, R.layout.chat_bubble_picture);
        pictureView = (ObservingImageView) pictureContainer.findViewById(R.id.message_picture);
        // Automatic cleanup on detach is turned off, so the image survives detach and is released
        // only by the explicit cleanup in recycle.
        pictureView.setCleanupOnDetachedFromWindow(false);
        bodyContainer = pictureContainer.findViewById(R.id.message_body_container);
        pictureStatusText = (TextView) pictureContainer.findViewById(R.id.picture_transfer_status);
        statusContainer = pictureContainer.findViewById(R.id.status_container);
        progressBar = (ProgressBar) pictureContainer.findViewById(R.id.message_progress);
        hdRequestButtonContainer = (pictureContainer.findViewById(R.id.hd_image_request_button_container));
        hdRequestButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests a better copy of the transfer of the message bound when the button is
                // tapped.
                conversationManager.send(DataStore.AppRequestFactory.requestHigherQuality(message.fileTransferId));
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.logInfo("PictureTransfer Clicked", PictureTransferViewHolder.class);
                if (message != null) {
                    // Copying the field into a final local ties the task to the tapped message,
                    // even if the holder is rebound or recycled before the task runs.
                    final Message2 tapped = message;
                    TaskRunner.run(new Task2() {
                        @Override
                        public boolean run() throws TaskException {
                            if (!TextUtils.isEmpty(tapped.fileTransferId)) {
                                FileTransfer fileTransfer = conversationManager.getFileTransfer(tapped.fileTransferId);
                                Conversation c = conversationManager.getConversation(tapped.conversationUri);

                                // If these attributes are not yet known, we should delay opening the image
                                if (fileTransfer.fileAvailable == TriState.MAYBE || c.restricted == TriState.MAYBE) {
                                    return false;
                                }

                                // A known but empty path ends the task as done without opening the
                                // viewer.
                                if (fileTransfer.path == null || fileTransfer.path.isEmpty()) {
                                    return true;
                                }
                                // The viewer receives the conversation uri, the message primary
                                // key and two flags derived from the conversation: read-only and
                                // share disabled.
                                Intent intent = new Intent(context, ConversationPictureViewerActivity.class);
                                intent.putExtra("groupUri", c.uri);
                                intent.putExtra("pictureKey", tapped.getPrimaryKey());
                                intent.putExtra("readOnly", ConversationUtil.isReadOnly(c));
                                intent.putExtra("disableShare", PassphraseUtil.isShareDisabled(c));
                                context.startActivity(intent);
                            }
                            return true;

                        }
                    });
                }
            }
        };
        pictureContainer.setOnClickListener(listener);
        // The long-press context menu is wired only when the context is an Activity; otherwise
        // neither container gets a long-click listener.
        if (context instanceof Activity) {
            View.OnLongClickListener contextMenuOpener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (view == null) {
                        return false;
                    }
                    ((Activity)context).openContextMenu(view);
                    return true;
                }
            };
            pictureContainer.setOnLongClickListener(contextMenuOpener);
            textContainer.setOnLongClickListener(contextMenuOpener);
        }

        // Only incoming captions report a tap as the message being opened.
        if (!outgoing) {
            textContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PassphraseUtil.handleMessageOpened(context, message.getPrimaryKey());
                }
            });
        }

        // Builds a skeleton for the view, that will be populated as necessary
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.addView(textBubble.getView());
        view.addView(pictureBubble.getView());

        // In Glide the second argument caps how many times an animated GIF loops, here 2.
        pictureTarget = new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(pictureView, 2);

        return view;
    }

    @Override
    public void bind(Object item, int position) throws TaskException {
        MessageItem messageItem = (MessageItem)item;
        // Only bind if this is an actual picture transfer message with a file transfer id.
        message = messageItem.message;
        // Messages without a file transfer id return at once, so the views keep their earlier or
        // recycled state.
        if (TextUtils.isEmpty(message.fileTransferId)) {
            return;
        }
        FileTransfer fileTransfer = conversationManager.getFileTransfer(message.fileTransferId);

        // Set the body
        boolean hasBody = !TextUtils.isEmpty(fileTransfer.caption);
        // Read once here, but the caption branch below reads textScale again instead of using this
        // value.
        float textScale = messageItem.textScale.get();

        // A recalled message shows only the text bubble, styled by applyTextStyle; the picture
        // bubble is hidden entirely.
        if (message.state == Message2.MessageState.Recalled) {
            textBubble.getView().setVisibility(View.VISIBLE);
            textBubble.bind(messageItem);
            bodyTextView.setVisibility(View.VISIBLE);
            MessageViewHelper.applyTextStyle(message, bodyTextView, messageItem.textStyle, textScale);

            // Hide the pictureBubble when message is recalled.
            pictureBubble.getView().setVisibility(View.GONE);
        } else {
            pictureBubble.getView().setVisibility(View.VISIBLE);

            // Without a caption, the whole text bubble is hidden and only the picture bubble
            // shows.
            if (!hasBody) {
                bodyTextView.setVisibility(View.GONE);
                textBubble.getView().setVisibility(View.GONE);
            } else {
                // Always bind to text bubble first when both body and pic are present
                textBubble.getView().setVisibility(View.VISIBLE);

                textBubble.bind(messageItem);

                // The scale is set before the text, so the caption is laid out at the item's size.
                MessageViewHelper.setTextScale(bodyTextView, messageItem.textScale.get());

                bodyTextView.setText(fileTransfer.caption);
                bodyTextView.setVisibility(View.VISIBLE);
            }

            // Then bind to pic bubble
            MessageItem picMessageItem = new MessageItem(
                    message,
                    hasBody, // Set shouldShowAvatar to hasBody
                    false, // showDate
                    messageItem.groupInfo,
                    messageItem.bubbleInfo,
                    messageItem.textStyle,
                    messageItem.textScale
            );
            // The picture bubble gets a copy of the item with its date always off; groupInfo,
            // bubbleInfo, textStyle and textScale carry over unchanged.
            pictureBubble.bind(picMessageItem);

            // All three status views are hidden first, so nothing from an earlier bind lingers;
            // each branch below reveals only what it needs.
            statusContainer.setVisibility(View.GONE);
            hdRequestButtonContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // For a failed message, its formatted text from the main model becomes the status
            // line, ahead of every request and phase check.
            if (message.state == Message2.MessageState.Failed) {
                showStatus(MessageFormatter.messageText(context, Alaska.getMainModel(), message));
            } else {
                // Any request status other than Unspecified takes precedence over the transfer
                // phase; a status not handled below shows no status line.
                if (fileTransfer.requestStatus != FileTransfer.RequestStatus.Unspecified) {
                    if (fileTransfer.requestStatus == FileTransfer.RequestStatus.Declined) {
                        showStatus(context.getString(R.string.filetransfer_status_requesthigherqualitypicturedenied));
                    } else if (fileTransfer.requestStatus == FileTransfer.RequestStatus.Expired) {
                        showStatus(context.getString(R.string.filetransfer_status_requesthigherqualitypictureexpired));
                    } else if ((fileTransfer.requestStatus == FileTransfer.RequestStatus.LocalCancel) || (fileTransfer.requestStatus == FileTransfer.RequestStatus.RemoteCancel)) {
                        // After a cancel, a downloaded picture shows the canceled text and an
                        // undownloaded group picture shows not available; anything else shows
                        // nothing.
                        if (fileTransfer.downloaded) {
                            showStatus(context.getString(R.string.filetransfer_status_requesthigherqualitypicturecanceled));
                        } else if (fileTransfer.isGroupPicture) {
                            showStatus(context.getString(R.string.group_conversation_picture_not_available));
                        }
                    }
                } else {
                    // While higher quality is being requested, only group pictures show the
                    // transfer status text.
                    if (fileTransfer.phase == FileTransfer.TransferPhase.RequestHigherQuality) {
                        if (fileTransfer.isGroupPicture) {
                            showStatus(StorageUtil.getTransferStatusText(context, fileTransfer));
                        }
                    } else if (fileTransfer.phase == FileTransfer.TransferPhase.Idle) {
                        // Reset the status text typeface
                        pictureStatusText.setTypeface(null, Typeface.NORMAL);
                        if (!fileTransfer.downloaded) {
                            showStatus(StorageUtil.getTransferStatusText(context, fileTransfer));
                        } else {
                            // isJoiner is true only when shareSettings is non-null and active; a
                            // null shareSettings gives false.
                            boolean isJoiner = !((shareSettings == null) || !shareSettings.isActive());
                            // The higher-quality button appears only for an incoming, already
                            // downloaded picture that has a high-quality version, and only for a
                            // non-joiner.
                            if (message.incoming && fileTransfer.highQualityAvailable && !isJoiner) {
                                hdRequestButtonContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (fileTransfer.phase == FileTransfer.TransferPhase.Progressing) {
                        // Show progress bar while download in progress
                        if (!fileTransfer.progressHidden) {
                            // The bar uses total bytes as its maximum and bytes transferred as its
                            // position; 250000 of 1000000 fills a quarter.
                            progressBar.setMax((int)fileTransfer.totalBytes);
                            progressBar.setProgress((int)fileTransfer.bytesTransferred);
                            // Text showing transfer size
                            pictureStatusText.setText(StorageUtil.getTransferStatusText(context, fileTransfer));
                            progressBar.setVisibility(View.VISIBLE);
                            statusContainer.setVisibility(View.VISIBLE);
                        }
                    } else if (fileTransfer.phase == FileTransfer.TransferPhase.RequestSend) {
                        // In the send-request phase, a picture that is not downloaded is reported
                        // as not available.
                        if (!fileTransfer.downloaded) {
                            // Not downloaded yet so implies error
                            showStatus(context.getString(R.string.group_conversation_picture_not_available));
                        }
                    }
                }
            }

            // For an undownloaded incoming picture, a progressing transfer blanks the image and an
            // available file hides the image view; otherwise the view is left as it is.
            if (message.incoming && !fileTransfer.downloaded) {
                if (fileTransfer.phase == FileTransfer.TransferPhase.Progressing) {
                    pictureView.setImageDrawable(null);
                } else if (fileTransfer.fileAvailable == TriState.YES || message.state == Message2.MessageState.Recalled) {
                    pictureView.setVisibility(View.GONE);
                }
            } else {
                // When GIF is available but not the thumbnail, fetch GIF from the fileTransfer.path
                if (fileTransfer.fileAvailable == TriState.YES) {
                    // GIFs load from the full path so they animate; other images use the thumbnail
                    // and fall back to the full path when the thumbnail path is empty.
                    boolean isGif = ImageUtil.isGif(fileTransfer.path);
                    String source = fileTransfer.thumbnailPath;
                    if (TextUtils.isEmpty(source) || isGif) {
                        source = fileTransfer.path;
                    }

                    pictureView.setVisibility(View.VISIBLE);

                    // The size comes from the chosen source, and its width is also applied to the
                    // status container so the status bar lines up under the picture.
                    Point size = MessageViewHelper.getPictureTransferSize(context, source);
                    pictureView.getLayoutParams().width = size.x;
                    pictureView.getLayoutParams().height = size.y;

                    // The context is cast to Activity here, and the Glide load is skipped once the
                    // activity is finishing.
                    if (!((Activity)context).isFinishing()) {
                        Glide.with(context)
                                .load(source)
                                .into(pictureTarget);
                    }
                    statusContainer.getLayoutParams().width = size.x;
                }
            }
        }

    }

    /**
     * Sets the text and shows the container, but leaves the progress bar and button as they are.
     */
    private void showStatus(String message) {
        pictureStatusText.setText(message);
        statusContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public List<View> getViews() {
        return Arrays.asList(textContainer, pictureContainer);
    }

    /**
     * The picture is released through both ImageRecycler and cleanup, which is needed because
     * automatic cleanup on detach was turned off. Nulling message afterwards keeps later taps from
     * acting on a stale item.
     */
    @Override
    public void recycle() {
        pictureBubble.recycle();
        textBubble.recycle();
        ImageRecycler.clear(pictureView);
        pictureView.cleanup();
        pictureStatusText.setText(null);
        bodyTextView.setText(null);
        message = null;
    }
}
