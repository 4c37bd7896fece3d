package com.welbetia.model;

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
        Sticker,
        System,
        Update,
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
    /**
     * The same as fileTransferId.
     */
    public String transferId = "";
    public String contextId = "";
    public String appointmentId = "";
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
        state = MessageState.fromString(element.optString("messageState"));
        chatItemType = element.optBoolean("deleted") ? ChatItemType.Deleted
                : (state == MessageState.Recalled ? ChatItemType.Recalled : ChatItemType.Message);
        timestamp = element.optLong("timestamp");
        stickerId = element.optString("stickerId");
        stickerPackId = element.optString("stickerPackId");
        isSticker = !stickerId.isEmpty();
        fileTransferId = element.optString("fileTransferId");
        transferId = fileTransferId;
        contextId = element.optString("contextId");
        appointmentId = element.optString("appointmentId");
        mediaId = element.optString("mediaId");
        appId = element.optString("appId");
        contentType = ContentType.parse(element.optString("contentType"));
        priority = Priority.fromString(element.optString("priority"));
        recallState = MessageState.fromString(element.optString("recall"));
        hidden = element.optBoolean("hidden");
        deleted = element.optBoolean("deleted");
    }

    /**
     * The key of a message in its list: its conversation and its id.
     */
    public static String messageKey(String conversationUri, String messageId) {
        return conversationUri + "|" + messageId;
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
}
