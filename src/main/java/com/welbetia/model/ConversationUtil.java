package com.welbetia.model;

import org.json.JSONObject;

/**
 * What kind of chat a conversation is, read from its record.
 */
public final class ConversationUtil {

    /**
     * Where a private chat's request stands.
     */
    public enum RequestState {
        STATE_NONE,
        STATE_REQUESTED,
        STATE_ESTABLISHED,
        STATE_DECLINED
    }

    /**
     * The request data of a private chat: {"state":"Requested"|"Established"|"Declined"}.
     */
    public static final class RequestInfo {
        public final RequestState state;

        public RequestInfo(JSONObject data) {
            String value = data == null ? "" : data.optString("state");
            if ("Requested".equalsIgnoreCase(value)) {
                state = RequestState.STATE_REQUESTED;
            } else if ("Established".equalsIgnoreCase(value)) {
                state = RequestState.STATE_ESTABLISHED;
            } else if ("Declined".equalsIgnoreCase(value)) {
                state = RequestState.STATE_DECLINED;
            } else {
                state = RequestState.STATE_NONE;
            }
        }
    }

    private ConversationUtil() {
    }

    /**
     * The private chat in progress: its conversation ("" while there is none) and the contact it is
     * with; context is the app's, to open the private chat screen from.
     */
    public final com.welbetia.util.ObservableValue<String> conversationUri = new com.welbetia.util.ObservableValue<String>("");
    public final com.welbetia.util.ObservableValue<String> privateConversationUri = conversationUri;
    public String privateContactUri = "";
    public android.content.Context context;

    /**
     * The private chat manager of a store.
     */
    static ConversationUtil newManager() {
        return new ConversationUtil();
    }

    /**
     * A chat nobody can write to, such as one the user has left or a channel's read-only chat.
     */
    public static boolean isReadOnly(Conversation conversation) {
        return conversation.getJson().optBoolean("readOnly");
    }

    public static boolean isHidden(Conversation conversation) {
        return conversation.getJson().optBoolean("hidden");
    }

    public static boolean isPrivateChat(Conversation conversation) {
        return conversation.getJson().optJSONObject("privateChat") != null;
    }

    /**
     * A chat with exactly one other person, not a group or a multi-person chat.
     */
    public static boolean isOneToOne(Conversation conversation) {
        return conversation.participants.size() == 1 && !conversation.isMultiChat && !conversation.isGroup;
    }

    public static boolean isBotConversation(Conversation conversation) {
        return conversation.getJson().optBoolean("bot");
    }
}
