/*
 * Binds a channel invite message into a BBMChannelInviteView that sits inside the shared chat
 * bubble. createContentView builds the view once and routes preview and channel-body taps to the
 * listener through the message field, which bindContent refreshes on every bind. The base bind
 * calls bindContent and then uses getBodyViews, getDateView and getStatusIcon from here.
 * bindContent loads the invite and its channel from the main model. It then either blanks the
 * channel part or fills in the name, description, avatar, join button state and a status line
 * chosen from the invite's pending flag, its state and the channel's flags.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.messages.view.BBMChannelInviteView;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelInvite;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.messages.ChannelInviteBubble;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.welbetia.util.image.AvatarLoader;

import id.delta.utils.chat.Chats;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Presents a channel invite message.
 */
public final class ChannelInviteViewHolder extends ChatBubbleViewHolder {
    private final Activity activity;
    /**
     * Receives preview and join taps; the click handlers call it without a null check.
     */
    final ChannelInviteBubble.ChannelInviteListener listener;
    /**
     * Optional; when null, bindContent leaves the enabled state of the join and preview buttons as
     * it was.
     */
    private final PassphraseUtil.JoinPolicy joinPolicy;
    private BBMChannelInviteView inviteView;
    /**
     * Last bound message, read at click time by the listeners set in createContentView, so a
     * reused view reports its current item.
     */
    Message2 message;

    /**
     * showAvatar goes to the base bubble; the activity is also held strongly here for resources
     * and the avatar loader, while the base keeps only a weak reference.
     */
    public ChannelInviteViewHolder(@NonNull final Activity activity, final boolean showAvatar, final ChannelInviteBubble.ChannelInviteListener listener, final PassphraseUtil.JoinPolicy joinPolicy) {
        super(activity, showAvatar);
        this.activity = activity;
        this.listener = listener;
        this.joinPolicy = joinPolicy;
    }

    //<editor-fold defaultstate="collapsed" desc="Inherited interface">
    @NonNull
    @Override
    public View createContentView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent) {
        // Ignores inflater and parent; the base createView adds the returned view to the bubble's
        // content container because it has no parent yet.
        this.inviteView = new BBMChannelInviteView(activity);
        this.inviteView.getInvitePreview().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppLogger.logGestureEvent("Preview Clicked", ChannelInviteBubble.class);
                listener.onPreview(message);
            }
        });
        // Tapping the channel body does the same as tapping preview.
        this.inviteView.getChannelBody().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppLogger.logGestureEvent("Channel body clicked", ChannelInviteBubble.class);
                listener.onPreview(message);
            }
        });

        return this.inviteView;
    }

    @Override
    public void bindContent(@NonNull final MessageItem mi) {
        // Stored before any early exit so the click listeners always see the latest message, even
        // when the invite cannot be shown.
        this.message = mi.message;

        // Try to bind
        if (!TextUtils.isEmpty(this.message.inviteId)) {
            //<editor-fold defaultstate="collapsed" desc="Extract supported Channel invite fields">
            final DataStore dataStore = Alaska.getMainModel();
            // With an empty invite id nothing below runs and the invite view keeps what it showed
            // before. Only invite.visible equal to YES counts as visible; any other TriState value
            // shows the placeholder.
            final ChannelInvite invite = dataStore.getChannelInvite(this.message.inviteId);
            final boolean visibleInvite = invite.visible == TriState.YES;
            if (!visibleInvite) {
                // Returns before the message body text and the join listener are set.
                showChannelPlaceholder(dataStore);
                return;
            }
            //</editor-fold>
            if (message.messageState == Message2.MessageState.Failed) {
                // Failed messages show the message text instead of the invite body
                final String text;
                // Inside this branch the state is Failed, so the Unspecified test below always
                // holds and only the type decides: Ping gets the ping text, Broadcast gets the raw
                // text, and any other type gets the formatted text.
                if (Message2.MessageType.Ping == message.type) {
                    getActivity().getResources();
                    text = Chats.setPingText();
                } else if (Message2.MessageType.Broadcast != message.type && Message2.MessageState.Unspecified != message.messageState) {
                    text = MessageFormatter.messageText(getActivity(), Alaska.getMainModel(), message);
                } else {
                    text = message.text;
                }
                inviteView.getMessageBody().setText(text);
            } else {
                // Now bind!
                inviteView.getMessageBody().setText(invite.body);
            }

            // Only a discoverable channel is shown; otherwise the placeholder replaces the channel
            // part, while the message body text set above stays.
            final Channel channel = Alaska.getMainModel().getChannel(invite.channelId);
            final boolean visibleChannel = channel.discoverable == TriState.YES;
            if (!visibleChannel) {
                showChannelPlaceholder(dataStore);
            } else {
                // A new listener on each bind captures this channel, so a reused view joins the
                // channel of its current item.
                inviteView.getInviteJoin().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AppLogger.logGestureEvent("Join Clicked", ChannelInviteBubble.class);
                        listener.onJoin(message, channel.channelId);
                    }
                });

                // Falls back to the handle when the name is empty, e.g. name "" and handle "news"
                // shows "news".
                final String channelName = StringUtils.isEmpty(channel.name) ? channel.handle : channel.name;
                inviteView.getChannelName().setText(channelName);

                String description = channel.description;
                inviteView.getChannelDescription().setText(description);
                // INVISIBLE rather than GONE keeps the description's layout space when it is
                // empty.
                inviteView.getChannelDescription().setVisibility(TextUtils.isEmpty(description) ? View.INVISIBLE : View.VISIBLE);

                // Built anew on each bind, sized from R.dimen.avatar_size.
                AvatarLoader avatarLoader = new AvatarLoader(activity, activity.getResources().getDimensionPixelSize(R.dimen.avatar_size));
                avatarLoader.loadImage(channel.avatarUrl, inviteView.getChannelAvatar());

                // Both enabled and disabled are set explicitly, so a reused view does not keep the
                // previous item's button state.
                if (joinPolicy != null) {
                    if (joinPolicy.isJoinDisabled()) {
                        inviteView.getInviteJoin().setEnabled(false);
                        inviteView.getInvitePreview().setEnabled(false);
                    } else {
                        inviteView.getInviteJoin().setEnabled(true);
                        inviteView.getInvitePreview().setEnabled(true);
                    }
                }

                // A pending invite shows either buttons or a restricted/joined line; a non-pending
                // one always hides the buttons and shows a status string.
                if (invite.pending) {
                    // Clears any earlier status before the branches below set their own.
                    setInviteStatus("");

                    if (channel.restricted) {
                        setButtonsVisibility(View.GONE);
                        inviteView.getInviteStatus().setText(this.activity.getResources().getString(R.string.channel_restricted));
                        inviteView.getInviteStatus().setVisibility(View.VISIBLE);
                    } else {
                        // Counts as already joined when the invite was accepted, or the channel
                        // reports an open invite or a pending request.
                        boolean statusOrChannelBasedInvite = invite.state == ChannelInvite.InviteState.Accepted || channel.hasOpenInvite || channel.hasPendingRequest;

                        if (statusOrChannelBasedInvite) {
                            setButtonsVisibility(View.GONE);
                            inviteView.getInviteStatus().setText(activity.getResources().getString(R.string.invite_channel_joined));
                            inviteView.getInviteStatus().setVisibility(View.VISIBLE);
                        } else {
                            // If policy does not allow to join then Join button should not be shown.
                            try {
                                // STATUS_NOT_ALLOWED and STATUS_BLOCKED_BY_POLICY hide the
                                // buttons; any other status shows them.
                                ChannelUtils.JoinStatus joinStatus = Alaska.getMainModel().getChannelsJoinStatus();
                                setButtonsVisibility((joinStatus == ChannelUtils.JoinStatus.STATUS_NOT_ALLOWED || joinStatus == ChannelUtils.JoinStatus.STATUS_BLOCKED_BY_POLICY) ? View.GONE : View.VISIBLE);
                            } catch (TaskException e) {
                                // Leave the buttons as they are
                            }
                            clearInviteStatus();
                        }
                    }
                } else {
                    final int inviteStatusStringId;
                    // Error and Accepted get their own strings; every other state falls to
                    // channel_invite_status_pending.
                    if (invite.state == ChannelInvite.InviteState.Error) {
                        inviteStatusStringId = R.string.channel_invite_status_error;
                    } else if (invite.state == ChannelInvite.InviteState.Accepted) {
                        inviteStatusStringId = R.string.channel_invite_status_accepted;
                    } else {
                        inviteStatusStringId = R.string.channel_invite_status_pending;
                    }
                    setInviteStatus(activity.getString(inviteStatusStringId));
                    setButtonsVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void recycle() {
        // Drops the preview and channel-body listeners and releases the avatar view; because this
        // replaces the base recycle, the base clear and onRecycle hooks do not run for this
        // holder.
        this.inviteView.getInvitePreview().setOnClickListener(null);
        this.inviteView.getChannelBody().setOnClickListener(null);
        inviteView.getChannelAvatar().cleanup();
    }

    @NonNull
    @Override
    public List<View> getViews() {
        // The whole bubble container is reported for this item, not just the invite content view.
        return Collections.singletonList((View) bubble.container);
    }

    @Override
    public boolean hidesDateTime() {
        // True makes the base bind hide the bubble's date/time/status container and skip scaling
        // the date text; the invite view's own date view still gets the formatted time.
        return true;
    }

    @NonNull
    @Override
    public TextView getDateView() {
        // The base bind writes the formatted time into this view.
        return this.inviteView.getMessageDate();
    }

    @Override
    public List<TextView> getBodyViews() {
        // The single body view, used by the base for font scaling and then passed to
        // MessageTextBinder, which overwrites its text for any message state other than
        // Unspecified.
        return Arrays.asList(this.inviteView.getMessageBody());
    }

    @NonNull
    @Override
    public ImageView getStatusIcon() {
        // The base bind sets the delivery tick here; it stays GONE when showAvatar is true or the
        // message is a broadcast.
        return this.inviteView.getMessageStatus();
    }
    //</editor-fold>

    private void clearInviteStatus() {
        inviteView.getInviteStatus().setText("");
        inviteView.getInviteStatus().setVisibility(View.INVISIBLE);
    }

    private void showChannelPlaceholder(DataStore dataStore) {
        // Blanks the channel part: default avatar, empty name and description, buttons and divider
        // hidden, status cleared. The message body and any earlier join listener are left as they
        // are.
        inviteView.getChannelAvatar().setImageDrawable(dataStore.imageCache.getDefaultAvatar());
        inviteView.getChannelName().setText("");
        inviteView.getChannelDescription().setText("");
        setButtonsVisibility(View.GONE);
        clearInviteStatus();
    }

    private void setInviteStatus(final String status) {
        // An empty status hides the line with INVISIBLE, keeping its space.
        inviteView.getInviteStatus().setVisibility(TextUtils.isEmpty(status) ? View.INVISIBLE : View.VISIBLE);
        inviteView.getInviteStatus().setText(status);
    }

    private void setButtonsVisibility(final int visibility) {
        // The divider is toggled together with the button row, and this is the only place its
        // visibility is set.
        inviteView.getButtonContainer().setVisibility(visibility);
        inviteView.getDividerView().setVisibility(visibility);
    }
}
