/*
 * Renders a live location-share bubble. bindContent shows failure text for a failed message.
 * Otherwise it shows the permission prompt or, when coarse location permission is held, calls
 * showRemainingTime. showRemainingTime looks up the session cache entry for the ticket resolved
 * from the message context and picks one of four states: permission prompt for a missing or closed
 * entry, loading, expired, or active with remaining time. Each state path replaces the click
 * listeners on the expire text, the button and the icon. Those listeners read the message field
 * when clicked, so they follow the message bound last.
 */
package com.welbetia.messages.viewholders;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.GlympseManager;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.messages.view.BBMGlympseView;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.activities.ConversationActivity;
import com.welbetia.ui.activities.GlympseViewerActivity;
import com.welbetia.ui.callbacks.PermissionResultCallback;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.TextWithContextHolder;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.TriState;
import com.welbetia.util.UiUtils;
import com.welbetia.util.glympse.GlympseSessionCache;
import com.welbetia.util.glympse.GlympseTicketResolver;
import com.glympse.android.a.n;

import id.delta.utils.chat.Chats;
import id.delta.utils.color.Warna;

import java.util.Collections;
import java.util.List;

/**
 * A GlympseViewHolder has a single child view, a BBMGlympseView
 */
public final class GlympseViewHolder extends ChatBubbleViewHolder {
    /**
     * Last bound message, read by the click listeners when they fire.
     */
    Message2 message;
    private BBMGlympseView view;
    private final DataStore store;

    public GlympseViewHolder(Activity context, boolean isIncomming, DataStore store) {
        super(context, isIncomming);
        this.store = store;
    }

    @Override
    public boolean hidesDateTime() {
        return true;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        view = new BBMGlympseView(getActivity());

        // Without an avatar, the bubble handles the long press (context menu) and click (copy) itself.
        if (showAvatar) return view;

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v == null) return false;
                // A null view returns false so the long press is not consumed; otherwise the
                // activity's context menu opens for this view.
                getActivity().openContextMenu(v);
                return true;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click copies the message's copy text to the clipboard.
                PassphraseUtil.copyToClipboard(getActivity(), message.getCopyText());
            }
        });

        return view;
    }

    @Override
    public void bindContent(MessageItem messageItem) throws TaskException {
        this.message = messageItem.message;

        // An early return here leaves the texts and listeners from the previous bind.
        if (message.contextState != TriState.YES) {
            AppLogger.logDebug("Shouldn't ever get here. Nonexistent messages have their own item type.");
            return;
        }

        // The failure text replaces the expiry line. Because the state is Failed, any non-ping,
        // non-broadcast message is formatted, and a broadcast shows its raw text.
        if (message.state == Message2.MessageState.Failed) {
            Message2 failedMessage = messageItem.message;
            TextView expireTime = view.getExpireTime();
            if (Message2.MessageType.Ping == failedMessage.type) {
                getActivity().getResources();
                expireTime.setText(Chats.setPingText());
            } else if (Message2.MessageType.Broadcast != failedMessage.type
                    && Message2.MessageState.Unspecified != failedMessage.state) {
                expireTime.setText(MessageFormatter.messageText(expireTime.getContext(), Alaska.getMainModel(), failedMessage));
            } else {
                expireTime.setText(failedMessage.text);
            }
            setButtonsVisibility(View.GONE);
        } else {
            // The expiry line is made visible again on each successful bind.
            view.getExpireTime().setVisibility(View.VISIBLE);
            // The check is for coarse location, while the prompts below ask for fine location.
            if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showRemainingTime();
            } else {
                showPermissionDenied();
            }
        }
    }

    @Override
    public TextView getDateView() {
        return view.getMessageDate();
    }

    @Override
    public List<TextView> getBodyViews() {
        return Collections.singletonList(view.getLocationLabel());
    }

    /**
     * Restores the default location label text.
     */
    @Override
    public void clear() {
        // Only the location label is reset; the expiry text and the listeners are replaced on the
        // next bind.
        view.getLocationLabel().setText(getActivity().getResources().getString(R.string.glympse_follow_my_location_in_real_time_on_a_map));
    }

    /**
     * Returns the message status icon.
     */
    @Override
    public ImageView getStatusIcon() {
        return view.getMessageStatus();
    }

    /**
     * Changes the textview to be "glympse_permission_denied_bubble" and designates
     * the permission-prompting logic
     */
    private void showPermissionDenied() {
        view.getExpireTime().setText(getActivity().getString(R.string.glympse_permission_denied_bubble));
        setButtonsVisibility(View.GONE);
        // One listener serves both the expiry text and the button.
        View.OnClickListener onClickPermissionPopup = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A prompt is made only when permission is missing. Request code 38 is the one the
                // callback compares.
                if (!PermissionUtils.checkOrRequestPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, 38, R.string.rationale_access_location)) {
                    final ConversationActivity activity = (ConversationActivity) getActivity();
                    activity.runWhenChatReady(new PermissionResultCallback() {
                        @Override
                        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                            // Only a denial of request 38 shows the dialog; a grant takes no
                            // action in this callback.
                            boolean permissionDenied = requestCode == 38 && !PermissionUtils.allGranted(grantResults);
                            if (permissionDenied) {
                                PermissionUtils.showDeniedDialog(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, R.string.rationale_access_location_denied);
                            }
                        }
                    });

                }
            }
        };
        view.getExpireTime().setOnClickListener(onClickPermissionPopup);
        view.getGlympseButton().setOnClickListener(onClickPermissionPopup);
    }

    /**
     * Apply click actions to various views in the included onClickAction
     */
    private void setupClickActions(final GlympseSessionCache.Entry session, boolean disable) {
        // One listener is shared by the expiry text, the icon and, unless disabled, the button.
        View.OnClickListener onClickAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.logGestureEvent("ContextPhoto Clicked", TextWithContextHolder.class);
                // Outgoing sessions open the viewer with the conversation id and session selection
                // code when Glympse is available, and show a toast if not. Incoming ones only
                // dismiss the toast.
                if (message.outgoing) {
                    GlympseManager.getInstance();
                    if (GlympseManager.isAvailable(getActivity())) {
                        Intent intent = new Intent(getActivity(), GlympseViewerActivity.class);
                        String conversationUri = message.conversationId;
                        intent.putExtra("EXTRA_CONV_URI", conversationUri);
                        intent.putExtra("EXTRA_SELECTED_CODE", session.selectionCode);
                        getActivity().startActivityForResult(intent, 9);
                    } else {
                        UiUtils.showToast((Context) getActivity(), getActivity().getString(R.string.google_play_services_are_not_available));
                    }
                } else {
                    ((ConversationActivity) getActivity()).dismissToast();
                }
            }
        };

        if (view.getExpireTime() != null) {
            view.getExpireTime().setOnClickListener(onClickAction);
        }

        // With disable true the button keeps its current listener. On the expired path showExpired
        // has already set it to null, so the button stays inert.
        if (view.getGlympseButton() != null && !disable) {
            view.getGlympseButton().setOnClickListener(onClickAction);
        }

        if (view.getGlympseIcon() != null) {
            view.getGlympseIcon().setOnClickListener(onClickAction);
        }
    }

    /**
     * Sets the text on various views within the glympse bubble to 'Expired' and nulls out the click listeners
     */
    private void showExpired() {
        // The button and expiry listeners are cleared. An outgoing bubble still shows the button,
        // in the quote colour, with no click action, while an incoming one hides it and its icon
        // only dismisses the toast.
        view.getExpireTime().setText(getActivity().getString(R.string.glympse_expired));
        view.getGlympseButton().setOnClickListener(null);
        view.getExpireTime().setOnClickListener(null);
        if (message.outgoing) {
            view.getGlympseIcon().setOnClickListener(null);
            setButtonsVisibility(View.VISIBLE);
            TextView glympseButton = view.getGlympseButton();
            getActivity().getResources();
            glympseButton.setTextColor(Chats.setQuoteText());
        } else {
            View.OnClickListener dismissKeyboard = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((ConversationActivity) getActivity()).dismissToast();
                }
            };
            view.getGlympseIcon().setOnClickListener(dismissKeyboard);
            setButtonsVisibility(View.GONE);
        }
    }

    @Override
    public List<View> getViews() {
        return Collections.<View> singletonList(bubble.container);
    }

    /**
     * Shows or hides both the 'follow in real time' button and its divider
     * @param visible The visibility of this button as an int. Pass in View.VISIBLE or View.GONE
     */
    private void setButtonsVisibility(int visible) {
        // The button and its divider always change together.
        view.getGlympseButton().setVisibility(visible);
        view.getGlympseDivider().setVisibility(visible);
    }

    /**
     * Looks up the session for this message and sets the view texts accordingly.
     * Also handles the click action of the glympseButton along with showing/hiding glympseButton if outgoing
     */
    private void showRemainingTime() {
        // Does nothing when the expiry view is absent.
        if (view.getExpireTime() != null) {
            // The cache entry is keyed by the ticket resolved from this message's context.
            final GlympseSessionCache.Entry entry = (GlympseSessionCache.Entry) GlympseSessionCache
                    .lookup(GlympseTicketResolver.resolveTicket(store.getMessageContext(message.messageContextId)))
                    .getEntry();

            // A missing or closed session is shown the same way as missing permission.
            if (entry == null || entry.closed) {
                showPermissionDenied();
                return;
            }

            // TriState.MAYBE means loading and NO means expired. Only YES falls through to the
            // countdown.
            if (entry.state == TriState.MAYBE) {
                // Indicate to the user that we're working on it.
                view.getExpireTime().setText(getActivity().getString(R.string.glympse_loading));
                setButtonsVisibility(View.GONE);
                return;
            }

            if (entry.state == TriState.NO) {
                showExpired();
                return;
            }

            // We are good to go.
            final GlympseManager glympseManager = GlympseManager.getInstance();
            // The remaining time is expireTimeMs minus the value returned by glympse.J().
            final n glympse = glympseManager.glympse;
            // Calculate remaining time.
            long remainTime = entry.expireTimeMs - glympse.J();

            // Real-time (duration == 0), ended or already expired sessions are treated as expired.
            if (entry.durationMs != 0 && !entry.ended && remainTime > 0L) {
                // The session counts as active only with a nonzero durationMs, not ended, and a
                // positive difference, e.g. 1000000 minus 940000 gives 60000. The value recomputed
                // here is divided by 1000 before formatting.
                remainTime = (entry.expireTimeMs - GlympseManager.getInstance().glympse.J()) + System.currentTimeMillis();
                // Update UI with remaining time.
                view.getExpireTime().setText(TimeFormatter.formatRemaining(getActivity(), remainTime / 1000L));

                // Outgoing bubbles show the button in the primary colour. Incoming ones hide it
                // and record the session for the conversation.
                if (message.outgoing) {
                    setButtonsVisibility(View.VISIBLE);
                    TextView glympseButton = view.getGlympseButton();
                    getActivity().getResources();
                    glympseButton.setTextColor(Warna.setPrimerSolid());
                } else {
                    setButtonsVisibility(View.GONE);

                    //Track the session for each user in the conversation.
                    String uri = message.conversationId;
                    // An existing selection for the conversation is kept, so only the first
                    // session seen is recorded.
                    if (!glympseManager.selections.hasSelection(uri)) {
                        glympseManager.selections.setSelection(uri, entry.selectionCode);
                    }
                }

                // The expiry text is made clickable again, and the button gets the viewer listener
                // because disable is false.
                view.getExpireTime().setClickable(true);
                setupClickActions(entry, false);
            } else { // the glympse has expired
                // showExpired runs first and clears the listeners. setupClickActions then re-arms
                // the expiry text and the icon but leaves the button without a listener.
                showExpired();
                setupClickActions(entry, true);
            }
        }
    }
}
