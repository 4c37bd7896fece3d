/*
 * Shows a timed text message inside a chat bubble. createContentView creates the BBMTimedTextView,
 * and bindContent fills it from the conversation metadata found in the main DataStore. bindContent
 * handles three cases. Failed messages show their text with no banner or progress. Incoming
 * messages show the timer duration and the screenshot alert. Outgoing messages ask the
 * TimedMessageController for the hold state, the progress and the long-press menu.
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
import com.welbetia.messages.view.BBMTimedTextView;
import com.welbetia.model.Conversation2;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.MessageViewHelper;
import com.welbetia.ui.messages.TimedMessageController;

import java.util.Arrays;
import java.util.List;

/**
 * {@link ChatBubbleViewHolder} type for displaying a {@link BBMTimedTextView}
 * Also provides a concrete constructor
 */
public final class TimedTextViewHolder extends ChatBubbleViewHolder {

    /** Reusable timed text view */
    private BBMTimedTextView timedTextView = null;

    private final Activity activity;
    private final boolean outgoing;
    /**
     * Shared controller that tracks held conversations, binds their progress view and shows the
     * context menu.
     */
    final TimedMessageController controller;

    @Override
    public final View createContentView(final LayoutInflater inflater, final ViewGroup parent) {
        timedTextView = new BBMTimedTextView(inflater.getContext());
        return timedTextView;
    }

    public TimedTextViewHolder(Activity activity, boolean outgoing, TimedMessageController controller) {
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
    public final void bindContent(final MessageItem item) {
        DataStore model = Alaska.getMainModel();
        Message2 message = item.message;
        // optString gives an empty string when the metadata key is missing.
        final Conversation2 conversation = model.getEphemeralMetadata(message.metaData.optString("ephemeralMetaDataId"));
        final Message2.MessageState state = message.state;

        // Reset before any branch so a reused view keeps no previous menu; only the outgoing
        // branch can attach a new one.
        timedTextView.setOnLongClickListener(null);

        if (Message2.MessageState.Failed == state) {
            MessageViewHelper.setMessageTextSized(item.message, timedTextView.getTimedTextMessage(), item.viewHolder, item.textScale.get());

            // Hide the Timed text banner for failed messages.
            if (timedTextView.getTimedTextDuration() != null) {
                timedTextView.getTimedTextDuration().setVisibility(View.GONE);
            }
            timedTextView.getTimedTextProgress().setVisibility(View.GONE);
        }

        // Set the banner to the timer duration, "Expired" or "Hold to View"
        else if (!outgoing) {
            // The incoming branch sets the duration and the alert but leaves the progress view and
            // the listener as reset above.
            timedTextView.getTimedTextDuration().setVisibility(View.VISIBLE);
            // The duration, cast to int, is both the plural quantity and the number shown.
            timedTextView.getTimedTextDuration().setText(activity.getResources()
                    .getQuantityString(R.plurals.ephemeral_timer_set_seconds, (int) conversation.durationSeconds, (int) conversation.durationSeconds));
            if (conversation.screenshotAlert) {
                timedTextView.getTimedTextScreenshootAlert().setVisibility(View.VISIBLE);
            } else {
                timedTextView.getTimedTextScreenshootAlert().setVisibility(View.GONE);
            }

        } else {
            timedTextView.getTimedTextDuration().setVisibility(View.VISIBLE);
            // The hold state decides both the progress visibility and, together with expiry, the
            // banner text and the menu.
            boolean hold = this.controller.isHeld(conversation.id);
            if (hold) {
                timedTextView.getTimedTextProgress().setVisibility(View.VISIBLE);
                this.controller.bindProgress(conversation.id, timedTextView.getTimedTextProgress());
            } else {
                timedTextView.getTimedTextProgress().setVisibility(View.GONE);
            }
            // Expired and not held gives the expired text and no menu. Otherwise the text is
            // hold-and-view and a long press opens the controller's menu. Example: expired but
            // held keeps the menu, so the viewing in progress is not cut off.
            if (conversation.expired && !hold) {
                timedTextView.setOnLongClickListener(null);
                timedTextView.getTimedTextDuration().setText(R.string.timed_expired);
            } else {
                timedTextView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The menu gets the message item and null where the picture holder passes
                        // the file transfer.
                        controller.showMenu(conversation, item, null);
                        return true;
                    }

                });
                timedTextView.getTimedTextDuration().setText(activity.getString(R.string.timed_hold_and_view));
            }
        }
    }

    @Override
    public final boolean hidesDateTime() {
        // True, paired with the two getters below, which return the date and status views inside
        // the timed text view.
        return true;
    }

    @Override
    public final TextView getDateView() {
        return timedTextView.getTimedTextTimeView();
    }

    @Override
    public final ImageView getStatusIcon() {
        return timedTextView.getTimedTextStatusView();
    }

    @Override
    public final void onRecycle() {
    }
}
