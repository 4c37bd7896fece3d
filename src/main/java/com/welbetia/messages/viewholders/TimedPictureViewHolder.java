/*
 * Shows a timed picture message inside a chat bubble. createContentView must run before the other
 * methods, because it creates the BBMTimedPictureView whose child views they all use. bindContent
 * looks up the conversation metadata and the file transfer in the main DataStore, using ids from
 * the message metadata. It first sets the banner text, the icons and the screenshot alert, then
 * applies the timed-content state on top: expired text, a long-press menu, or hold progress,
 * through the shared TimedMessageController. The date and status views come from the timed picture
 * view itself.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.messages.view.BBMTimedPictureView;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation2;
import com.welbetia.model.DataStore;
import com.welbetia.model.FileTransfer;
import com.welbetia.model.Message2;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.ui.messages.TimedMessageController;
import com.welbetia.util.StorageUtil;
import com.welbetia.util.TriState;

import java.util.Arrays;
import java.util.List;

/**
 * {@link ChatBubbleViewHolder} type for displaying a {@link com.welbetia.messages.view.BBMTimedPictureView}
 * Also provides a concrete constructor
 */
public final class TimedPictureViewHolder extends ChatBubbleViewHolder {
    /** Reusable timed picture view */
    private BBMTimedPictureView timedPictureView = null;

    /**
     * Used to look up the banner strings, the plural timer text and the picture size.
     */
    private final Activity activity;
    /**
     * Only incoming bubbles (false) get the sender icon, the timer duration text and the
     * screenshot alert in bindContent.
     */
    private final boolean outgoing;
    /**
     * Shared controller that reports which conversation is being held, drives that conversation's
     * progress view and shows the context menu.
     */
    final TimedMessageController controller;

    @Override
    public final View createContentView(final LayoutInflater inflater, final ViewGroup parent) {
        // Kept in a field so bindContent, getDateView and getStatusIcon can reach its child views.
        timedPictureView = new BBMTimedPictureView(inflater.getContext());
        return timedPictureView;
    }

    /**
     * Create a new {@code TimedPictureViewHolder}
     *
     * @param activity The Activity used for strings and resources
     */
    public TimedPictureViewHolder(Activity activity, boolean outgoing, TimedMessageController controller) {
        super(activity, outgoing);
        this.activity = activity;
        this.outgoing = outgoing;
        this.controller = controller;
    }

    @Override
    public final List<View> getViews() {
        return Arrays.asList(bubble.container);
    }

    @Override
    public final void bindContent(MessageItem item) {
        DataStore model = Alaska.getMainModel();
        Message2 message = item.message;
        // Both ids are read with optString, which gives an empty string instead of throwing when a
        // key is missing.
        final Conversation2 conversation = model.getEphemeralMetadata(message.metaData.optString("ephemeralMetaDataId"));
        final FileTransfer transfer = model.getFileTransfer(message.metaData.optString("pictureTransferId"));
        // Failed messages show their text and hide the banner, but still go through the
        // timed-content step below.
        if (Message2.MessageState.Failed == message.state) {
            MessageViewHelper.setMessageTextSized(item.message, timedPictureView.getTimedPictureMessage(), item.viewHolder, item.textScale.get());
            //Hide the Timed Picture Banner for messages in a failed state.
            timedPictureView.getTimedPictureDuration().setVisibility(View.GONE);
        } else {
            // Set the timed banner text
            String banner = "";
            // Expired with the file not available gives the expired text. A ready, idle transfer
            // gives hold-and-view if it is timed (expired again if the conversation expired), or
            // else the file size of its source. In every other case the banner stays empty.
            // Example: conversation expired, available YES, ready and idle, timed gives expired
            // through the inner check.
            if (conversation.expired && transfer.available != TriState.YES) {
                banner = activity.getString(R.string.timed_expired);
            } else if (transfer.ready && transfer.phase == FileTransfer.TransferPhase.Idle) {
                if (transfer.timed) {
                    if (conversation.expired) {
                        banner = activity.getString(R.string.timed_expired);
                    } else {
                        banner = activity.getString(R.string.timed_hold_and_view);
                    }
                } else {
                    banner = StorageUtil.getPictureTransferSize(activity, transfer.source.toString());
                }
            }
            timedPictureView.getTimedPictureDuration().setVisibility(View.VISIBLE);
            timedPictureView.getTimedPictureDuration().setText(banner);
            // For incoming messages the banner just set is replaced by the timer duration text.
            if (!outgoing) {
                Contact2 contact = model.getContact(transfer.senderId);
                // The icon is shown only when the sender is found and reports the
                // FileTransferStatus capability.
                if (contact != null && contact.hasCapability(Contact2.Capability.FileTransferStatus)) {
                    timedPictureView.getTimedPictureIcon().setVisibility(View.VISIBLE);
                } else {
                    timedPictureView.getTimedPictureIcon().setVisibility(View.GONE);
                }
                timedPictureView.getTimedPictureDuration().setVisibility(View.VISIBLE);
                // The duration, cast to int, both picks the plural form and fills in the number.
                timedPictureView.getTimedPictureDuration().setText(activity.getResources()
                        .getQuantityString(R.plurals.ephemeral_timer_set_seconds, (int) conversation.durationSeconds, (int) conversation.durationSeconds));
                if (conversation.screenshotAlert) {
                    timedPictureView.getTimedPictureScreenshootAlert().setVisibility(View.VISIBLE);
                } else {
                    timedPictureView.getTimedPictureScreenshootAlert().setVisibility(View.GONE);
                }
            }
        }

        // Cleared first so a reused view keeps no long-press menu from the message it showed
        // before; only the branch below sets a new one.
        timedPictureView.setOnLongClickListener(null);
        // This runs after the banner logic, so for timed content its text replaces whatever was
        // set above, even for failed messages.
        if (transfer.timed && message.hasTimedContent) {
            // Show the spinner only while the timed picture is held
            boolean hold = controller.isHeld(conversation.id);
            // While held, an expired picture still takes the else branch, so the viewing in
            // progress keeps its menu and progress.
            if (conversation.expired && !hold) {
                timedPictureView.getTimedPictureProgress().setVisibility(View.GONE);
                timedPictureView.getTimedPictureDuration().setText(R.string.timed_expired);
                // If the content was consumed I do not want to show a context menu.
            } else {
                timedPictureView.getTimedPictureDuration().setText(R.string.timed_hold_and_view);
                timedPictureView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The menu gets the conversation and the transfer, and null where the text
                        // holder passes the message item.
                        controller.showMenu(conversation, null, transfer);
                        return true;
                    }
                });
                if (hold) {
                    timedPictureView.getTimedPictureProgress().setVisibility(View.VISIBLE);
                    // The controller ties this progress view to the held conversation's id.
                    controller.bindProgress(conversation.id, timedPictureView.getTimedPictureProgress());
                }
            }
        } else {
            timedPictureView.getTimedPictureProgress().setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean hidesDateTime() {
        // True, paired with getDateView and getStatusIcon below, which supply the date and status
        // views inside the timed picture view.
        return true;
    }

    @Override
    public final TextView getDateView() {
        return timedPictureView.getTimedPictureTimeView();
    }

    @Override
    public final ImageView getStatusIcon() {
        return timedPictureView.getTimedPictureStatusView();
    }

    @Override
    public final void onRecycle() {
    }
}
