package com.welbetia.models;

import org.json.JSONObject;

/**
 * What an update message of a group chat says happened (a picture posted, liked or commented, a
 * list comment posted, a caption changed), read from the message's payload.
 */
public final class ChatMessage {

    public enum ChatMessageType {
        PicturePost,
        PictureLike,
        PictureCommentPost,
        PictureCaptionChange,
        ListCommentPost,
        ListItemNew,
        ListItemChange,
        ListItemCompleted,
        ListItemDeleted,
        CalendarEventNew,
        CalendarEventChange,
        MemberJoin,
        MemberLeft,
        Unspecified;

        public static ChatMessageType parse(String name) {
            for (ChatMessageType value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    public ChatMessageType type = ChatMessageType.Unspecified;
    public String conversationId = "";
    public String senderId = "";
    public String text = "";
    public String title = "";
    public String listId = "";
    public String listItemId = "";
    public String itemId = "";
    public String itemTitle = "";
    public String eventId = "";
    public String pictureId = "";
    public String pictureCaption = "";
    public String commentId = "";
    /**
     * The text of the comment the update is about.
     */
    public String commentText = "";
    /**
     * The text of the list item the update is about.
     */
    public String itemText = "";
    /**
     * The title of the calendar event the update is about.
     */
    public String eventTitle = "";

    /**
     * Reads the fields from a message's payload; a missing field reads as empty.
     */
    public void setPayload(JSONObject payload) {
        if (payload == null) {
            return;
        }
        type = ChatMessageType.parse(payload.optString("type"));
        conversationId = payload.optString("conversationId");
        senderId = payload.optString("senderId");
        text = payload.optString("text");
        title = payload.optString("title");
        listId = payload.optString("listId");
        listItemId = payload.optString("listItemId");
        itemId = payload.optString("itemId");
        itemTitle = payload.optString("itemTitle");
        eventId = payload.optString("eventId");
        pictureId = payload.optString("pictureId");
        pictureCaption = payload.optString("pictureCaption");
        commentId = payload.optString("commentId");
        commentText = payload.optString("commentText");
        itemText = payload.optString("itemText", itemTitle);
        eventTitle = payload.optString("eventTitle", title);
    }
}
