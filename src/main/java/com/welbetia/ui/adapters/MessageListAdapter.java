/*
 * Turns the conversation's message list, held by the base adapter, into list rows: getItemViewType
 * maps each message to a ViewType whose ordinal is the platform view type, createItem turns that
 * ordinal back into a view holder, and getMessageItem builds the MessageItem each row binds. Every
 * holder kind comes in a new and a legacy family, chosen once per adapter by the
 * chat_new_bubble_enabled check made in the constructor. getMessageItem also decides whether a
 * bubble joins its nearest shown neighbours and tracks the newest Shred timestamp seen so far,
 * setting needsStatsRequest when a refresh is due. onReset drops the bitmap cache, and three
 * image-loader fields are stored through plain setters.
 */
package com.welbetia.ui.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.messages.adapters.BaseMessageAdapter;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.messages.viewholders.AssetImageHolder;
import com.welbetia.messages.viewholders.ChannelInviteViewHolder;
import com.welbetia.messages.viewholders.FileTransferViewHolder;
import com.welbetia.messages.viewholders.FtVideoViewHolder;
import com.welbetia.messages.viewholders.GlympseRequestViewHolder;
import com.welbetia.messages.viewholders.GlympseViewHolder;
import com.welbetia.messages.viewholders.LargeMessageViewHolder;
import com.welbetia.messages.viewholders.LogHolder;
import com.welbetia.messages.viewholders.NewChannelPostMessageHolder;
import com.welbetia.messages.viewholders.NewChannelServicePictureHolder;
import com.welbetia.messages.viewholders.NewLocationHolder;
import com.welbetia.messages.viewholders.NewPictureHolder;
import com.welbetia.messages.viewholders.NewSystemMessageHolder;
import com.welbetia.messages.viewholders.PingViewHolder;
import com.welbetia.messages.viewholders.QuoteViewHolder;
import com.welbetia.messages.viewholders.RequestHdViewHolder;
import com.welbetia.messages.viewholders.ShareAppointmentViewHolder;
import com.welbetia.messages.viewholders.ShareContactViewHolder;
import com.welbetia.messages.viewholders.StickerViewHolder;
import com.welbetia.messages.viewholders.TextViewHolder;
import com.welbetia.messages.viewholders.TextWithContextViewHolder;
import com.welbetia.messages.viewholders.TimedPictureViewHolder;
import com.welbetia.messages.viewholders.TimedTextViewHolder;
import com.welbetia.messages.viewholders.TpaViewHolder;
import com.welbetia.messages.viewholders.VoiceNoteViewHolder;
import com.welbetia.async.Result;
import com.welbetia.ui.activities.ChatActivityConfig;
import com.welbetia.ui.messages.ChannelPostBubble;
import com.welbetia.ui.messages.ChannelInviteBubble;
import com.welbetia.ui.messages.ChannelServicePictureHolder;
import com.welbetia.ui.messages.ContactInviteRequestHolder;
import com.welbetia.ui.messages.GlympseMessageHolder;
import com.welbetia.ui.messages.GlympseRequestHolder;
import com.welbetia.ui.messages.IncomingTextViewHolder;
import com.welbetia.ui.messages.InviteRequestHolder;
import com.welbetia.ui.messages.KeyExchangeHolder;
import com.welbetia.ui.messages.LargeMessageHolder;
import com.welbetia.ui.messages.LegacyShareHolder;
import com.welbetia.ui.messages.LocationMessageHolder;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.ui.messages.MessageListener;
import com.welbetia.ui.messages.OutgoingVideoThumbnailHolder;
import com.welbetia.ui.messages.PictureTransferViewHolder;
import com.welbetia.ui.messages.ReinviteRequestViewHolder;
import com.welbetia.ui.messages.SharedServiceMessageHolder;
import com.welbetia.ui.messages.SharedUrlMessageHolder;
import com.welbetia.ui.messages.SpacerViewAdapter;
import com.welbetia.ui.messages.StickerMessageHolder;
import com.welbetia.ui.messages.SystemMessageHolder;
import com.welbetia.ui.messages.TextBubbleHolder;
import com.welbetia.ui.messages.TextWithContextHolder;
import com.welbetia.ui.messages.TimedPictureHolder;
import com.welbetia.ui.messages.TimedTextHolder;
import com.welbetia.ui.messages.TpaContentHolder;
import com.welbetia.ui.messages.VideoChatViewHolder;
import com.welbetia.ui.messages.VideoThumbnailHolder;
import com.welbetia.ui.messages.VoiceNoteBubble;
import com.welbetia.ui.messages.CallEventBubble;
import com.welbetia.ui.views.BbmBubbleListView;
import com.welbetia.util.TriState;
import com.welbetia.util.images.BitmapCache;

import java.util.Arrays;
import java.util.List;

/**
 * Acts as the VoiceNoteAdapter for its own voice-note holders by passing itself to them in
 * createItem.
 */
public class MessageListAdapter extends BaseMessageAdapter implements VoiceNoteAdapter {
    /**
     * The ordinal of each constant is the integer view type: getItemViewType returns ordinal() and
     * createItem indexes ViewType.values() with it, so reordering, inserting or removing a
     * constant changes which holder every existing ordinal builds, and an integer outside 0 to
     * values().length - 1 makes createItem throw ArrayIndexOutOfBoundsException.
     */
    public enum ViewType {
        // Order matters, do not rearrange.
        ITEM_VIEW_TYPE_TEXT_OUTGOING,
        ITEM_VIEW_TYPE_TEXT_INCOMING,
        ITEM_VIEW_TYPE_LARGE_TEXT_OUTGOING,
        ITEM_VIEW_TYPE_LARGE_TEXT_INCOMING,
        ITEM_VIEW_TYPE_FILE_TRANSFER_INCOMING,
        ITEM_VIEW_TYPE_FILE_TRANSFER_OUTGOING,
        ITEM_VIEW_TYPE_REQUEST_HD_INCOMING,
        ITEM_VIEW_TYPE_REQUEST_HD_OUTGOING,
        ITEM_VIEW_TYPE_LOCATION_INCOMING,
        ITEM_VIEW_TYPE_LOCATION_OUTGOING,
        ITEM_VIEW_TYPE_STICKER_INCOMING,
        ITEM_VIEW_TYPE_STICKER_OUTGOING,
        ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_INCOMING,
        ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_OUTGOING,
        ITEM_VIEW_TYPE_SHAREDURL_INCOMING,
        ITEM_VIEW_TYPE_SHAREDURL_OUTGOING,
        ITEM_VIEW_TYPE_REQUEST_GLYMPSE_INCOMING,
        ITEM_VIEW_TYPE_REQUEST_GLYMPSE_OUTGOING,
        ITEM_VIEW_TYPE_GLYMPSE_INCOMING,
        ITEM_VIEW_TYPE_GLYMPSE_OUTGOING,
        ITEM_VIEW_TYPE_TEXT_EPHEMERAL_INCOMING,
        ITEM_VIEW_TYPE_TEXT_EPHEMERAL_OUTGOING,
        ITEM_VIEW_TYPE_PICTURE_EPHEMERAL_INCOMING,
        ITEM_VIEW_TYPE_PICTURE_EPHEMERAL_OUTGOING,
        ITEM_VIEW_TYPE_CHANNEL_SERVICE_PICTURE_INCOMING,
        ITEM_VIEW_TYPE_CHANNEL_SERVICE_PICTURE_OUTGOING,
        ITEM_VIEW_TYPE_VOICE_NOTE_INCOMING,
        ITEM_VIEW_TYPE_VOICE_NOTE_OUTGOING,
        ITEM_VIEW_TYPE_PICTURE_INCOMING,
        ITEM_VIEW_TYPE_PICTURE_OUTGOING,
        ITEM_VIEW_TYPE_CHANNEL_POST_INCOMING,
        ITEM_VIEW_TYPE_CHANNEL_POST_OUTGOING,
        ITEM_VIEW_TYPE_TPA_CONTENT_INCOMING,
        ITEM_VIEW_TYPE_TPA_CONTENT_OUTGOING,
        ITEM_VIEW_TYPE_CHANNEL_INVITATION_INCOMING,
        ITEM_VIEW_TYPE_CHANNEL_INVITATION_OUTGOING,

        ITEM_VIEW_TYPE_PROTECTED_MESSAGE_REJECTED,
        ITEM_VIEW_TYPE_EXPIRED,
        ITEM_VIEW_TYPE_SCREENCAP_DETECTED,
        ITEM_VIEW_TYPE_CALL_EVENT,
        ITEM_VIEW_TYPE_INVITE_REQUEST,
        ITEM_VIEW_TYPE_REINVITE_REQUEST,
        ITEM_VIEW_TYPE_OC_CONTACT_INVITE_REQUEST,
        ITEM_VIEW_TYPE_KEY_EXCHANGE,
        ITEM_VIEW_TYPE_OTHER,
        ITEM_VIEW_TYPE_DATA_NOT_AVAILABLE,
        ITEM_VIEW_TYPE_DATA_DELETED,
        ITEM_VIEW_TYPE_DATA_SHRED,
        ITEM_VIEW_TYPE_BLOCKED_BY_IT_POLICY,
        ITEM_VIEW_TYPE_SHARED_SERVICE_CONTENT_INCOMING,
        ITEM_VIEW_TYPE_SHARED_SERVICE_CONTENT_OUTGOING,
        ITEM_VIEW_TYPE_LINK_INCOMING,
        ITEM_VIEW_TYPE_LINK_OUTGOING,
        ITEM_VIEW_TYPE_VIDEO_INCOMING,
        ITEM_VIEW_TYPE_VIDEO_OUTGOING,
        ITEM_VIEW_TYPE_SHARE_CONTACT_INCOMING,
        ITEM_VIEW_TYPE_SHARE_CONTACT_OUTGOING,
        ITEM_VIEW_TYPE_SHARE_APPOINTMENT_INCOMING,
        ITEM_VIEW_TYPE_SHARE_APPOINTMENT_OUTGOING,
        ITEM_VIEW_TYPE_PING_INCOMING,
        ITEM_VIEW_TYPE_PING_OUTGOING,
        ITEM_VIEW_TYPE_ASSET_IMAGE_INCOMING,
        ITEM_VIEW_TYPE_ASSET_IMAGE_OUTGOING,
        ITEM_VIEW_TYPE_FT_VIDEO_INCOMING,
        ITEM_VIEW_TYPE_FT_VIDEO_OUTGOING,
        ITEM_VIEW_TYPE_QUOTE_INCOMING,
        ITEM_VIEW_TYPE_QUOTE_OUTGOING;
    }

    /**
     * Read once in the constructor and final, so the holder family and the grouping rule stay
     * fixed for the adapter's life; switching families needs a new adapter.
     */
    private final boolean newBubbleEnabled;
    /**
     * Public and replaceable; createItem hands the current value to each AssetImageHolder it
     * builds, so a replacement reaches only holders created afterwards.
     */
    public MessageListener placeholderState = new MessageListener.NoOpListener();
    /**
     * Field initializers like this one run after the super constructor returns and before the
     * constructor body; the config drives per-sender incoming styling when shredFlag is set and is
     * passed to the invite-request and legacy fallback holders.
     */
    private ChatActivityConfig hostActivityInfo = Alaska.getAppModels().getChatActivityConfig();
    /**
     * Built in the constructor from the activity and passed only to FtVideoViewHolder; onReset
     * sets it to null and nothing here rebuilds it, so video holders created after a reset receive
     * the null reference.
     */
    private LruCache<String, Bitmap> bitmapCache;
    // The timestamp of the most recent "Shred" message. All messages older than this timestamp must have been shredded
    private long lastShredTimestamp;
    /**
     * Taken from the list view once and given unchanged to every MessageItem, so all rows share
     * the same Result instance.
     */
    private Result<Float> scaleFactor;

    public MessageListAdapter(Activity context, BbmBubbleListView messageListView, DataStore dataStore, String conversationId,
                               AnalyticsTracker analyticsTracker, SafeValidator safeValidator) {
        // Must run first: activity, messageList, conversationManager and the listener fields used
        // throughout this class are inherited from the base adapter.
        super(context, messageListView, dataStore, conversationId, analyticsTracker, safeValidator);
        scaleFactor = messageListView.getScaleFactor();
        // The validator's boolean answer for this flag name selects new-style holders in
        // createItem and the type-based grouping rule in canGroupMessages.
        newBubbleEnabled = safeValidator.check("chat_new_bubble_enabled");
        bitmapCache = BitmapCache.create(context);
    }

    /**
     * Consulted only in new-bubble mode: a message of any of these ten types never groups with a
     * neighbour, whichever side of the pair it is on. Though declared after the constructor, it is
     * initialized before the constructor body runs, like every field initializer.
     */
    private final List<Message2.MessageType> ungroupableTypes = Arrays.asList(
            Message2.MessageType.Sticker,
            Message2.MessageType.ContactInvite,
            Message2.MessageType.ContactReInvite,
            Message2.MessageType.ConfIncomingInviteReq,
            Message2.MessageType.ConfOutgoingInviteReq,
            Message2.MessageType.ConfOutgoingInviteReqDenied,
            Message2.MessageType.ConfWeJoined,
            Message2.MessageType.ConfUserJoined,
            Message2.MessageType.ConfUserLeft,
            Message2.MessageType.ChannelParticipantLeft
    );

    /**
     * Decides whether two neighbouring messages share one visual group; getMessageItem passes the
     * row's own message as a and the neighbour as b. In both modes sender ids are compared
     * ignoring case and both messages must have the same direction.
     */
    private boolean canGroupMessages(Message2 a, Message2 b) {
        if (newBubbleEnabled) {
            // New mode looks only at type exclusion, sender and direction, so two outgoing Text
            // messages from one sender group whatever their sortTime gap, while a Sticker on
            // either side blocks grouping.
            return !(ungroupableTypes.contains(a.type) || ungroupableTypes.contains(b.type))
                    && a.senderId.equalsIgnoreCase(b.senderId)
                    && a.incoming == b.incoming;
        } else {
            // Legacy mode is much narrower: both messages must be Text (same type, and a is Text),
            // neither hidden, recalled or ephemeral, and their sortTime values must differ by less
            // than 5 * 60 = 300. Example: sortTime 1000 and 1299 group, 1000 and 1300 do not.
            return a.type == b.type
                    && !a.hidden
                    && !b.hidden
                    && !isRecalledMessage(b)
                    && !isRecalledMessage(a)
                    && a.type == Message2.MessageType.Text
                    && !MessageFormatter.isEphemeral(a)
                    && !MessageFormatter.isEphemeral(b)
                    && a.senderId.equalsIgnoreCase(b.senderId)
                    && a.incoming == b.incoming
                    && Math.abs(a.sortTime - b.sortTime) < 5 * 60;
        }
    }

    /**
     * Delegates to getMessageItem, so each call builds a fresh MessageItem and may update the
     * shred state as a side effect.
     */
    @Override
    public final MessageItem getItem(int position) {
        return getMessageItem(position);
    }


    /**
     * Builds the row model for one position. Rows whose message visibility is not TriState.YES get
     * an empty MessageItem and skip all shred and grouping work.
     */
    public final MessageItem getMessageItem(int position) {
        final Message2 msg = messageList.get(position);
        MessageItem messageItem;

        if (msg.visibility == TriState.YES) {

            // A visible, unhidden Shred raises lastShredTimestamp only when newer, so the field
            // only grows from its initial 0; because it changes as rows are requested, which
            // messages count as older depends on which rows have been built so far.
            if (msg.type == Message2.MessageType.Shred && !msg.hidden) {
                if (lastShredTimestamp < msg.timestamp) {
                    // shred message, update shred timestamp and request a refresh
                    lastShredTimestamp = msg.timestamp;
                    // The flag is only ever set to true in this class; whatever reads it decides
                    // when the refresh actually happens.
                    needsStatsRequest.set(true);
                }
            }

            // Example: once a Shred at timestamp 500 has been built, an incoming, unhidden message
            // at 450 sets the flag again each time its row is built; outgoing or hidden messages
            // never do.
            if (msg.timestamp < lastShredTimestamp && msg.incoming && !msg.hidden) {
                // incoming message that must have been shredded, request a refresh
                needsStatsRequest.set(true);
            }

            // Scan backwards for the nearest earlier message that is neither hidden nor recalled;
            // prev stays null when every earlier message is skipped.
            Message2 prev = null;
            boolean messageGroupPrevious = false;
            if (position > 0) {
                int i = position - 1;
                while (i >= 0) {
                    Message2 m = this.messageList.get(i);
                    // Recalled messages are skipped by state here, in addition to the
                    // isRecalledMessage checks inside the legacy grouping rule.
                    if (m.hidden || m.state == Message2.MessageState.Recalled) {
                        i--;
                    } else {
                        prev = m;
                        break;
                    }
                }
                // A found neighbour whose visibility is not YES ends the search without grouping;
                // the scan does not continue past it to an older message.
                if (prev != null && prev.visibility == TriState.YES) {
                    messageGroupPrevious = canGroupMessages(msg, prev);
                }
            }

            Message2 next = null;
            boolean messageGroupNext = false;
            // Same scan in the other direction; messageList.size is read as a field, and the last
            // position has no next message so messageGroupNext stays false.
            if (position < messageList.size - 1) {
                int i = position + 1;
                while (i < messageList.size) {
                    Message2 m = this.messageList.get(i);
                    if (m.hidden || m.state == Message2.MessageState.Recalled) {
                        i++;
                    } else {
                        next = m;
                        break;
                    }
                }
                if (next != null && next.visibility == TriState.YES) {
                    messageGroupNext = canGroupMessages(msg, next);
                }
            }

            // Outgoing messages always sit on the OUTGOING side; incoming ones take the config's
            // per-sender style only when shredFlag is set, and INCOMING otherwise.
            ChatActivityConfig.BubbleSide bubbleSide;
            if (!msg.incoming) {
                bubbleSide = ChatActivityConfig.BubbleSide.OUTGOING;
            } else {
                bubbleSide = shredFlag ? hostActivityInfo.styleFor(msg.senderId) : ChatActivityConfig.BubbleSide.INCOMING;
            }

            // The sender is shown only when shredFlag is set and conversationManager reports the
            // conversation is not a group.
            boolean showSender = shredFlag && !conversationManager.isGroup();

            messageItem = new MessageItem(msg, messageGroupPrevious, messageGroupNext, shredFlag, showSender, bubbleSide, scaleFactor);
        } else {
            // The empty item carries none of the grouping, side or scale data computed above.
            messageItem = new MessageItem();
        }
        return messageItem;
    }

    /**
     * Builds a holder for an ordinal produced by getItemViewType. Most cases choose between a new
     * and a legacy holder on newBubbleEnabled and pass the bubble direction, with the INCOMING
     * constant of each pair giving true.
     */
    @Override
    public final BindableItem<MessageItem> createItem(int viewType) {
        // Starts false so the OUTGOING cases of the fall-through pairs below build outgoing
        // holders when entered directly.
        boolean incoming = false;
        ViewType e = ViewType.values()[viewType];
        switch (e) {
            case ITEM_VIEW_TYPE_TEXT_INCOMING:
                return newBubbleEnabled ? new TextViewHolder(activity, true) : new TextBubbleHolder(activity, true);
            case ITEM_VIEW_TYPE_TEXT_OUTGOING:
                return newBubbleEnabled ? new TextViewHolder(activity, false) : new TextBubbleHolder(activity, false);
            case ITEM_VIEW_TYPE_PING_INCOMING:
                return new PingViewHolder(activity, conversationManager, true);
            case ITEM_VIEW_TYPE_PING_OUTGOING:
                return new PingViewHolder(activity, conversationManager, false);
            case ITEM_VIEW_TYPE_LARGE_TEXT_INCOMING:
                return newBubbleEnabled ? new LargeMessageViewHolder(activity, true, conversationManager) : new LargeMessageHolder(activity, true);
            case ITEM_VIEW_TYPE_LARGE_TEXT_OUTGOING:
                return newBubbleEnabled ? new LargeMessageViewHolder(activity, false, conversationManager) : new LargeMessageHolder(activity, false);
            case ITEM_VIEW_TYPE_TEXT_EPHEMERAL_INCOMING:
                return newBubbleEnabled ? new TimedTextViewHolder(activity, true, messageCache) : new TimedTextHolder(activity, true, messageCache);
            case ITEM_VIEW_TYPE_TEXT_EPHEMERAL_OUTGOING:
                return newBubbleEnabled ? new TimedTextViewHolder(activity, false, messageCache) : new TimedTextHolder(activity, false, messageCache);
            case ITEM_VIEW_TYPE_PICTURE_EPHEMERAL_INCOMING:
                return newBubbleEnabled ? new TimedPictureViewHolder(activity, true, messageCache) : new TimedPictureHolder(activity, true, messageCache);
            case ITEM_VIEW_TYPE_PICTURE_EPHEMERAL_OUTGOING:
                return newBubbleEnabled ? new TimedPictureViewHolder(activity, false, messageCache) : new TimedPictureHolder(activity, false, messageCache);
            case ITEM_VIEW_TYPE_FILE_TRANSFER_INCOMING:
                // With the flag off, file transfer, HD request, contact share, appointment share
                // and file video rows all reuse LegacyShareHolder, which takes the view, header
                // and menu listeners; the new holders take fewer.
                return newBubbleEnabled ? new FileTransferViewHolder(activity, true, conversationManager, headerListener) : new LegacyShareHolder(activity, true, conversationManager, viewListener, headerListener, menuListener);
            case ITEM_VIEW_TYPE_FILE_TRANSFER_OUTGOING:
                return newBubbleEnabled ? new FileTransferViewHolder(activity, false, conversationManager, headerListener) : new LegacyShareHolder(activity, false, conversationManager, viewListener, headerListener, menuListener);
            case ITEM_VIEW_TYPE_PICTURE_INCOMING:
                return newBubbleEnabled ? new NewPictureHolder(activity, conversationManager, true) : new PictureTransferViewHolder(activity, true, conversationManager, menuListener);
            case ITEM_VIEW_TYPE_PICTURE_OUTGOING:
                return newBubbleEnabled ? new NewPictureHolder(activity, conversationManager, false) : new PictureTransferViewHolder(activity, false, conversationManager, menuListener);
            case ITEM_VIEW_TYPE_REQUEST_HD_INCOMING:
                return newBubbleEnabled ? new RequestHdViewHolder(activity, true, conversationManager, viewListener, headerListener) : new LegacyShareHolder(activity, true, conversationManager, viewListener, headerListener, menuListener);
            case ITEM_VIEW_TYPE_REQUEST_HD_OUTGOING:
                return newBubbleEnabled ? new RequestHdViewHolder(activity, false, conversationManager, viewListener, headerListener) : new LegacyShareHolder(activity, false, conversationManager, viewListener, headerListener, menuListener);
            case ITEM_VIEW_TYPE_VOICE_NOTE_INCOMING:
                // The adapter passes itself as the VoiceNoteAdapter these holders work with.
                return newBubbleEnabled ? new VoiceNoteViewHolder(activity, this, true) : new VoiceNoteBubble(activity, this, Boolean.TRUE);
            case ITEM_VIEW_TYPE_VOICE_NOTE_OUTGOING:
                return newBubbleEnabled ? new VoiceNoteViewHolder(activity, this, false) : new VoiceNoteBubble(activity, this, Boolean.FALSE);
            // Link rows ignore newBubbleEnabled and always use the legacy text holder.
            case ITEM_VIEW_TYPE_LINK_INCOMING:
                return new TextBubbleHolder(activity, true);
            case ITEM_VIEW_TYPE_LINK_OUTGOING:
                return new TextBubbleHolder(activity, false);
            case ITEM_VIEW_TYPE_LOCATION_INCOMING:
                return newBubbleEnabled ? new NewLocationHolder(activity, conversationManager, viewListener, true) : new LocationMessageHolder(activity, true, viewListener);
            case ITEM_VIEW_TYPE_LOCATION_OUTGOING:
                return newBubbleEnabled ? new NewLocationHolder(activity, conversationManager, viewListener, false) : new LocationMessageHolder(activity, false, viewListener);
            case ITEM_VIEW_TYPE_GLYMPSE_INCOMING:
                return newBubbleEnabled ? new GlympseViewHolder(activity, true, conversationManager) : new GlympseMessageHolder(activity, true, conversationManager);
            case ITEM_VIEW_TYPE_GLYMPSE_OUTGOING:
                return newBubbleEnabled ? new GlympseViewHolder(activity, false, conversationManager) : new GlympseMessageHolder(activity, false, conversationManager);
            case ITEM_VIEW_TYPE_REQUEST_GLYMPSE_INCOMING:
                return newBubbleEnabled ? new GlympseRequestViewHolder(activity, true, conversationManager) : new GlympseRequestHolder(activity, true, conversationManager);
            case ITEM_VIEW_TYPE_REQUEST_GLYMPSE_OUTGOING:
                return newBubbleEnabled ? new GlympseRequestViewHolder(activity, false, conversationManager) : new GlympseRequestHolder(activity, false, conversationManager);
            // Invite, reinvite and contact-invite rows carry no direction and use one holder class
            // in both modes.
            case ITEM_VIEW_TYPE_INVITE_REQUEST:
                return new InviteRequestHolder(activity, conversationManager, hostActivityInfo);
            case ITEM_VIEW_TYPE_REINVITE_REQUEST:
                return new ReinviteRequestViewHolder(activity, conversationManager);
            case ITEM_VIEW_TYPE_OC_CONTACT_INVITE_REQUEST:
                return new ContactInviteRequestHolder(activity, conversationManager);
            case ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_INCOMING:
            case ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_OUTGOING:
                // Both directions share this branch, so the direction is derived by comparing e
                // with the INCOMING constant.
                boolean contextIncoming = e == ViewType.ITEM_VIEW_TYPE_TEXT_WITH_CONTEXT_INCOMING;
                // The context URI is the first member of this adapter's conversation as returned
                // by conversationManager; with an empty member list the row falls back to a plain
                // text holder of the same direction.
                Conversation c = conversationManager.getConversation(this.conversationId);
                if (c.members.size() > 0) {
                    String uri = c.members.get(0);
                    return newBubbleEnabled ? new TextWithContextViewHolder(activity, conversationManager, contextIncoming, uri) : new TextWithContextHolder(activity, contextIncoming, uri);
                }
                return newBubbleEnabled ? new TextViewHolder(activity, contextIncoming) : new TextBubbleHolder(activity, contextIncoming);
            // Unavailable and deleted data both render as a spacer, differing only in the boolean
            // passed.
            case ITEM_VIEW_TYPE_DATA_NOT_AVAILABLE:
                return new SpacerViewAdapter<>(false);
            case ITEM_VIEW_TYPE_DATA_DELETED:
                return new SpacerViewAdapter<>(true);
            // Five outcomes map to one holder class per mode, so the holder class alone does not
            // tell them apart.
            case ITEM_VIEW_TYPE_DATA_SHRED:
            case ITEM_VIEW_TYPE_PROTECTED_MESSAGE_REJECTED:
            case ITEM_VIEW_TYPE_EXPIRED:
            case ITEM_VIEW_TYPE_SCREENCAP_DETECTED:
            case ITEM_VIEW_TYPE_BLOCKED_BY_IT_POLICY:
                return newBubbleEnabled ? new NewSystemMessageHolder(activity) : new SystemMessageHolder(activity);
            case ITEM_VIEW_TYPE_KEY_EXCHANGE:
                return new KeyExchangeHolder(activity, conversationManager, menuListener);
            case ITEM_VIEW_TYPE_CALL_EVENT:
                // New mode uses LogHolder for call events, the same class the default branch
                // returns in new mode.
                return newBubbleEnabled ? new LogHolder(activity, conversationManager) : new CallEventBubble(activity, conversationManager);
            case ITEM_VIEW_TYPE_STICKER_INCOMING:
            case ITEM_VIEW_TYPE_STICKER_OUTGOING:
                // Direction comes from comparing e with the INCOMING constant; only the legacy
                // holder receives bubbleListener.
                return newBubbleEnabled ? new StickerViewHolder(activity, e == ViewType.ITEM_VIEW_TYPE_STICKER_INCOMING, conversationManager, resources) : new StickerMessageHolder(activity, e == ViewType.ITEM_VIEW_TYPE_STICKER_INCOMING, conversationManager, bubbleListener, resources);
            case ITEM_VIEW_TYPE_SHARED_SERVICE_CONTENT_INCOMING:
                return new SharedServiceMessageHolder(activity, true, scrollListener);
            case ITEM_VIEW_TYPE_SHARED_SERVICE_CONTENT_OUTGOING:
                return new SharedServiceMessageHolder(activity, false, scrollListener);
            case ITEM_VIEW_TYPE_CHANNEL_POST_INCOMING:
                return newBubbleEnabled ? new NewChannelPostMessageHolder(activity, conversationManager, true) : new ChannelPostBubble(activity, true);
            case ITEM_VIEW_TYPE_CHANNEL_POST_OUTGOING:
                return newBubbleEnabled ? new NewChannelPostMessageHolder(activity, conversationManager, false) : new ChannelPostBubble(activity, false);
            case ITEM_VIEW_TYPE_CHANNEL_SERVICE_PICTURE_INCOMING:
            case ITEM_VIEW_TYPE_CHANNEL_SERVICE_PICTURE_OUTGOING:
                return newBubbleEnabled ?
                        new NewChannelServicePictureHolder(activity, conversationManager, viewListener, e == ViewType.ITEM_VIEW_TYPE_CHANNEL_SERVICE_PICTURE_INCOMING)
                        : new ChannelServicePictureHolder(activity, e == ViewType.ITEM_VIEW_TYPE_CHANNEL_SERVICE_PICTURE_INCOMING, viewListener);
            // In new mode shared URLs reuse the same FileTransferViewHolder as file transfers.
            case ITEM_VIEW_TYPE_SHAREDURL_INCOMING:
                return newBubbleEnabled ? new FileTransferViewHolder(activity, true, conversationManager, headerListener) : new SharedUrlMessageHolder(activity, true);
            case ITEM_VIEW_TYPE_SHAREDURL_OUTGOING:
                return newBubbleEnabled ? new FileTransferViewHolder(activity, false, conversationManager, headerListener) : new SharedUrlMessageHolder(activity, false);
            case ITEM_VIEW_TYPE_TPA_CONTENT_INCOMING:
            case ITEM_VIEW_TYPE_TPA_CONTENT_OUTGOING:
                // Logged each time a holder for either direction is created, not each time a
                // message is bound.
                AppLogger.logLifecycle("TPA: tpaContent type received", MessageListAdapter.class);
                return newBubbleEnabled ? new TpaViewHolder(activity, conversationManager, e == ViewType.ITEM_VIEW_TYPE_TPA_CONTENT_INCOMING) : new TpaContentHolder(activity, e == ViewType.ITEM_VIEW_TYPE_TPA_CONTENT_INCOMING);
            case ITEM_VIEW_TYPE_CHANNEL_INVITATION_INCOMING:
            case ITEM_VIEW_TYPE_CHANNEL_INVITATION_OUTGOING:
                return newBubbleEnabled ?
                        new ChannelInviteViewHolder(activity, e == ViewType.ITEM_VIEW_TYPE_CHANNEL_INVITATION_INCOMING, contextListener, menuListener)
                        : new ChannelInviteBubble(activity, e == ViewType.ITEM_VIEW_TYPE_CHANNEL_INVITATION_INCOMING, contextListener, menuListener);
            case ITEM_VIEW_TYPE_SHARE_CONTACT_INCOMING:
            case ITEM_VIEW_TYPE_SHARE_CONTACT_OUTGOING:
                boolean shareIncoming = e == ViewType.ITEM_VIEW_TYPE_SHARE_CONTACT_INCOMING;
                return newBubbleEnabled
                        ? new ShareContactViewHolder(activity, conversationManager, shareIncoming, viewListener, headerListener)
                        : new LegacyShareHolder(activity, shareIncoming, conversationManager, viewListener, headerListener, menuListener);
            case ITEM_VIEW_TYPE_SHARE_APPOINTMENT_INCOMING:
                // Sets incoming and falls through on purpose, so the OUTGOING case below builds
                // the holder with true; entered directly, that case keeps false.
                incoming = true;
            case ITEM_VIEW_TYPE_SHARE_APPOINTMENT_OUTGOING:
                return newBubbleEnabled
                        ? new ShareAppointmentViewHolder(activity, conversationManager, incoming)
                        : new LegacyShareHolder(activity, incoming, conversationManager, viewListener, headerListener, menuListener);
            case ITEM_VIEW_TYPE_ASSET_IMAGE_INCOMING:
                // Same fall-through pattern: true only when entered through the INCOMING constant.
                incoming = true;
            case ITEM_VIEW_TYPE_ASSET_IMAGE_OUTGOING:
                // Asset images use one holder class in both modes and take the placeholderState
                // current at creation.
                return new AssetImageHolder(activity, conversationManager, incoming, placeholderState);
            case ITEM_VIEW_TYPE_FT_VIDEO_INCOMING:
                // Same fall-through pattern; the new holder also receives the adapter's bitmap
                // cache.
                incoming = true;
            case ITEM_VIEW_TYPE_FT_VIDEO_OUTGOING:
                return newBubbleEnabled
                        ? new FtVideoViewHolder(activity, incoming, conversationManager, headerListener, bitmapCache)
                        : new LegacyShareHolder(activity, incoming, conversationManager, viewListener, headerListener, menuListener);
            // Legacy video rows use separate incoming and outgoing classes instead of a direction
            // flag; both modes receive bubbleStyle.
            case ITEM_VIEW_TYPE_VIDEO_INCOMING:
                return newBubbleEnabled
                        ? new VideoChatViewHolder(activity, true, bubbleStyle)
                        : new VideoThumbnailHolder(activity, bubbleStyle);
            case ITEM_VIEW_TYPE_VIDEO_OUTGOING:
                return newBubbleEnabled
                        ? new VideoChatViewHolder(activity, false, bubbleStyle)
                        : new OutgoingVideoThumbnailHolder(activity, bubbleStyle);
            case ITEM_VIEW_TYPE_QUOTE_INCOMING:
                return new QuoteViewHolder(activity, conversationManager, true);
            case ITEM_VIEW_TYPE_QUOTE_OUTGOING:
                return new QuoteViewHolder(activity, conversationManager, false);
            // Reached by ITEM_VIEW_TYPE_OTHER, which has no case above, and by any constant added
            // without one; it logs the enum name and still returns a holder for the row.
            default:
                AppLogger.logError("Unrecognized message type: " + e);
                return newBubbleEnabled ? new LogHolder(activity, conversationManager) : new IncomingTextViewHolder(activity, conversationManager, hostActivityInfo);
        }
    }

    /**
     * Maps the message at this position to its ViewType through getViewType, given the
     * conversation manager and the bubble mode, and returns the ordinal that createItem decodes;
     * both methods read the same final flag, so their modes always agree.
     */
    @Override
    public int getItemViewType(int position) {
        Message2 message = messageList.get(position);
        return getViewType(conversationManager, message, newBubbleEnabled).ordinal();
    }

    /**
     * Runs the base reset first, then drops the reference to the bitmap cache built in the
     * constructor; the cache is not recreated here.
     */
    @Override
    protected final void onReset() {
        super.onReset();
        bitmapCache = null;
    }

    // Appended by chats-startup (MediaActivities.SponsorAdFragment.attachAds): the chat screen's ad
    // image loaders, kept for the ad rows; each may be null (before loadAds, after onDetach, or
    // without a banner).
    public com.welbetia.util.image.ImageLoader bannerLoader;
    public com.welbetia.util.image.ImageLoader adLoader;
    public com.welbetia.util.image.ImageLoader tileLoader;

    /**
     * Stores the loader as given, replacing the earlier reference; the public field can also be
     * written directly without this method.
     */
    public void setBannerLoader(com.welbetia.util.image.ImageLoader loader) {
        this.bannerLoader = loader;
    }

    /**
     * Same plain assignment for the ad loader, null included.
     */
    public void setAdLoader(com.welbetia.util.image.ImageLoader loader) {
        this.adLoader = loader;
    }

    /**
     * Same plain assignment for the tile loader, null included.
     */
    public void setTileLoader(com.welbetia.util.image.ImageLoader loader) {
        this.tileLoader = loader;
    }
}
