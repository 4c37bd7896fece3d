package com.welbetia.model;

import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of a conversation (list "message"), known by its conversation and its id.
 */
public final class Message2 extends JsonRecord {

    public enum MessageType {
        Text,
        TextWithContext,
        Sticker,
        Ping,
        Broadcast,
        PictureTransfer,
        FileTransfer,
        CallEvent,
        Expired,
        Shred,
        KeyExchange,
        ChannelParticipantLeft,
        ContactInvite,
        ContactReInvite,
        ConfIncomingInviteReq,
        ConfOutgoingInviteReq,
        ConfOutgoingInviteReqDenied,
        ConfUserJoined,
        ConfUserLeft,
        ConfWeJoined,
        ProtectedMessageRejected,
        Location,
        HighQualityPictureReq,
        ChannelInvitation,
        Unspecified;

        /**
         * A name the core sends that has no value here is Unspecified.
         */
        public static MessageType parse(String name) {
            for (MessageType value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    public enum DeliveryState {
        Pending,
        Sending,
        Sent,
        Delivered,
        Read,
        Failed,
        Unspecified;

        public static DeliveryState parse(String name) {
            for (DeliveryState value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    public enum MessageState {
        Pending,
        Failed,
        Recalled,
        Unspecified;

        public static MessageState fromString(String name) {
            for (MessageState value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    public enum ContentType {
        Text,
        Quote,
        AssetImage,
        Sticker,
        System,
        Update,
        Photo,
        Video,
        Asset,
        Unspecified;

        public static ContentType parse(String name) {
            for (ContentType value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    public enum Priority {
        Normal,
        High,
        Low;

        /**
         * A name the core sends that has no value here is Normal.
         */
        public static Priority fromString(String name) {
            for (Priority value : values()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
            return Normal;
        }
    }

    public enum ChatItemType {
        Message,
        Recalled,
        Deleted
    }

    public String conversationUri = "";
    /**
     * The conversation's id as the core names it in the message; the uri when it names none.
     */
    public String conversationId = "";
    public String messageId = "";
    public String senderUri = "";
    /**
     * The sender's id as the core names it in the message; the uri when it names none.
     */
    public String senderId = "";
    public boolean incoming;
    /**
     * Sent by the user: the opposite of incoming.
     */
    public boolean outgoing;
    public MessageType type = MessageType.Unspecified;
    public String text = "";
    public DeliveryState deliveryState = DeliveryState.Unspecified;
    public MessageState state = MessageState.Unspecified;
    public ChatItemType chatItemType = ChatItemType.Message;
    public long timestamp;
    public boolean isSticker;
    public String stickerPackId = "";
    public String stickerId = "";
    public String fileTransferId = "";
    public String contextId = "";
    public String appointmentId = "";
    /**
     * The group picture a group chat's picture message names: the same value as pictureId.
     */
    public String mediaId = "";
    public String appId = "";
    public ContentType contentType = ContentType.Unspecified;
    public Priority priority = Priority.Normal;
    /**
     * Where a recall of the message stands; Unspecified when it was never recalled.
     */
    public MessageState recallState = MessageState.Unspecified;
    public boolean hidden;
    public boolean deleted;

    public Message2() {
    }

    /**
     * A copy of another message as it stands now.
     */
    public Message2(Message2 other) {
        conversationUri = other.conversationUri;
        messageId = other.messageId;
        exists = other.exists;
        if (other.exists == TriState.YES) {
            parse(other.json);
        }
    }

    Message2(String conversationUri, String messageId) {
        this.conversationUri = conversationUri;
        this.messageId = messageId;
    }

    @Override
    protected void readFields(JSONObject element) {
        conversationUri = element.optString("conversationUri", conversationUri);
        messageId = element.optString("messageId", messageId);
        senderUri = element.optString("senderUri");
        senderId = element.optString("senderId", senderUri);
        conversationId = element.optString("conversationId", conversationUri);
        incoming = element.optBoolean("incoming");
        outgoing = !incoming;
        type = MessageType.parse(element.optString("type", "Text"));
        text = element.optString("content");
        deliveryState = DeliveryState.parse(element.optString("state"));
        state = MessageState.fromString(element.optString("recall"));
        chatItemType = element.optBoolean("deleted") ? ChatItemType.Deleted
                : (state == MessageState.Recalled ? ChatItemType.Recalled : ChatItemType.Message);
        timestamp = element.optLong("timestamp");
        stickerId = element.optString("stickerId");
        stickerPackId = element.optString("stickerPackId");
        isSticker = !stickerId.isEmpty();
        fileTransferId = element.optString("fileTransferId");
        contextId = element.optString("contextId");
        appointmentId = element.optString("appointmentId");
        mediaId = element.optString("pictureId");
        appId = element.optString("appId");
        contentType = ContentType.parse(element.optString("contentType"));
        priority = Priority.fromString(element.optString("priority"));
        recallState = MessageState.fromString(element.optString("recall"));
        hidden = element.optBoolean("hidden");
        deleted = element.optBoolean("deleted");
    }

    /**
     * The key of a message in its list: its conversation and its id. The conversation counts by
     * its id, the last segment of its uri, as the screens name it (MessageFormatter.lastPathSegment).
     */
    public static String messageKey(String conversationUri, String messageId) {
        int slash = conversationUri == null ? -1 : conversationUri.lastIndexOf('/');
        return (slash > 0 ? conversationUri.substring(slash + 1) : conversationUri) + "|" + messageId;
    }

    @Override
    public String getPrimaryKey() {
        return messageKey(conversationUri, messageId);
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("conversationUri", conversationUri).put("messageId", messageId);
    }

    /**
     * How a recall of a message ended, as the core's "messageRecallResult" says.
     */
    public enum RecallStatus {
        Success,
        Failed,
        Unspecified;

        public static RecallStatus parse(String name) {
            for (RecallStatus value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    /**
     * The kind of a system notice the core adds to a conversation.
     */
    public enum SystemType {
        Screencap,
        Expired,
        Shred,
        Unspecified;

        public static SystemType parse(String name) {
            for (SystemType value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    /**
     * The same kinds, as the system message bubbles name them.
     */
    public enum SystemMessageType {
        Screencap,
        Expired,
        Shred,
        Unspecified;

        public static SystemMessageType parse(String name) {
            for (SystemMessageType value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    /**
     * The message id as a number (0 when the core's id is not one).
     */
    public long id;
    /**
     * The names the bubbles read the message's fields by: the same values as text, state,
     * deliveryState, senderUri, incoming, outgoing, contextId and timestamp.
     */
    public String content = "";
    public MessageState messageState = MessageState.Unspecified;
    public DeliveryState status = DeliveryState.Unspecified;
    public String userUri = "";
    public String senderAddress = "";
    public boolean isIncoming;
    public boolean isOutgoing;
    public String messageContextId = "";
    public String contextKey = "";
    public long sortTime;
    /**
     * The key of the message in its list (see messageKey).
     */
    public String messageKey = "";
    public String pictureTransferId = "";
    public String pictureId = "";
    public String filePath = "";
    public String locationId = "";
    public String groupId = "";
    public String voiceNoteId = "";
    public String inviteId = "";
    /**
     * The sender's record, when a screen attached it to a message it builds (a preview); null
     * otherwise.
     */
    public Contact2 sender;
    /**
     * The channel a channel invitation of the message names; empty for other messages.
     */
    public String channelId = "";
    public String inviteRequestId = "";
    public String contentId = "";
    public String fileTransferEntryId = "";
    public String caption = "";
    /**
     * The key exchange data a key exchange message carries; the same as keyData.
     */
    public String keyExchange = "";
    public String keyData = "";
    /**
     * The data of a timed message (its picture transfer, its metadata id); the same object as
     * metaData and metadata; empty for other messages.
     */
    public JSONObject ephemeralData = new JSONObject();
    public JSONObject metaData = ephemeralData;
    public JSONObject metadata = ephemeralData;
    public JSONObject data = new JSONObject();
    public JSONObject quoteContext = new JSONObject();
    /**
     * The message's data under the name the group picture rows read it by.
     */
    public JSONObject payload = data;
    /**
     * The JSON text of the transfer (a picture, a video, an asset) the message carries, under the
     * names the group rows read it by; null when it carries none.
     */
    public String mediaData;
    public String transferData;
    public String assetJson;
    public boolean partial;
    public boolean canSave = true;
    public boolean pendingDownload;
    public boolean hasTimedContent;
    public boolean flagged;
    /**
     * Whether the message is shown: NO once it is hidden.
     */
    public TriState visibility = TriState.MAYBE;
    /**
     * Whether the message has a context (a quote, a file, a location...).
     */
    public TriState contextState = TriState.MAYBE;
    /**
     * Whether the core has synced the message: MAYBE while it has not said.
     */
    public TriState syncState = TriState.MAYBE;
    public TriState downloadState = TriState.MAYBE;
    public TriState logState = TriState.MAYBE;
    public TriState systemState = TriState.MAYBE;
    public SystemType systemType = SystemType.Unspecified;
    public SystemMessageType systemMessageType = SystemMessageType.Unspecified;

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
        if (element == null) {
            return;
        }
        try {
            id = Long.parseLong(messageId);
        } catch (NumberFormatException e) {
            id = 0;
        }
        content = text;
        messageState = state;
        status = deliveryState;
        userUri = senderUri;
        senderAddress = senderUri;
        isIncoming = incoming;
        isOutgoing = outgoing;
        messageContextId = contextId;
        contextKey = contextId;
        sortTime = timestamp;
        messageKey = getPrimaryKey();
        pictureTransferId = element.optString("pictureTransferId", fileTransferId);
        pictureId = element.optString("pictureId");
        filePath = element.optString("filePath");
        locationId = element.optString("locationId");
        groupId = element.optString("groupId");
        voiceNoteId = element.optString("voiceNoteId");
        inviteId = element.optString("inviteId");
        channelId = element.optString("channelId");
        inviteRequestId = element.optString("inviteRequestId");
        contentId = element.optString("contentId");
        fileTransferEntryId = element.optString("fileTransferEntryId");
        caption = element.optString("caption");
        keyExchange = element.optString("keyExchange");
        keyData = keyExchange;
        ephemeralData = object(element, "ephemeralData");
        metaData = ephemeralData;
        metadata = ephemeralData;
        data = object(element, "data");
        quoteContext = object(element, "quoteContext");
        payload = data;
        JSONObject transfer = element.optJSONObject("transfer");
        mediaData = transfer != null ? transfer.toString() : null;
        transferData = mediaData;
        assetJson = mediaData;
        partial = element.optBoolean("partial");
        canSave = element.optBoolean("canSave", true);
        pendingDownload = element.optBoolean("pendingDownload");
        hasTimedContent = ephemeralData.length() > 0;
        flagged = element.optBoolean("flagged");
        visibility = hidden ? TriState.NO : TriState.YES;
        contextState = contextId.isEmpty() ? TriState.NO : TriState.YES;
        syncState = element.has("synced") ? (element.optBoolean("synced") ? TriState.YES : TriState.NO) : TriState.YES;
        systemType = SystemType.parse(element.optString("systemType"));
        systemMessageType = SystemMessageType.parse(element.optString("systemType"));
    }

    private static JSONObject object(JSONObject element, String name) {
        JSONObject value = element.optJSONObject(name);
        return value != null ? value : new JSONObject();
    }

    @Override
    public void notifyObservers() {
        downloadState = exists;
        logState = exists;
        systemState = exists;
        super.notifyObservers();
    }

    /**
     * The text a copy of the message takes.
     */
    public String getCopyText() {
        return text;
    }

    /**
     * Where a recall of the message stands.
     */
    public MessageState getRecallStatus() {
        return recallState;
    }
}
