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

    public enum ChatItemType {
        Message,
        Recalled,
        Deleted
    }

    public String conversationUri = "";
    public String messageId = "";
    public String senderUri = "";
    public boolean incoming;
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
        incoming = element.optBoolean("incoming");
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
        contextId = element.optString("contextId");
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
}
