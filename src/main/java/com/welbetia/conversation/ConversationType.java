package com.welbetia.conversation;

/**
 * The kind of a conversation, as the media screens tell them apart: one-to-one chats,
 * multi-person chats and group chats. Anything else is UNKNOWN.
 */
public enum ConversationType {
    ONE_TO_ONE,
    MULTI_PERSON_CHAT,
    GROUP_CHAT,
    UNKNOWN;

    /** The type itself, or UNKNOWN when there is none. */
    public static ConversationType resolve(ConversationType type) {
        return type == null ? UNKNOWN : type;
    }

    /** The type itself, or ONE_TO_ONE when the caller gave none. */
    public static ConversationType orDefault(ConversationType type) {
        return type == null ? ONE_TO_ONE : type;
    }

    /** The kind of a conversation of the data store: group, multi-person or one-to-one. */
    public static ConversationType from(com.welbetia.model.Conversation conversation) {
        if (conversation == null) {
            return UNKNOWN;
        }
        if (conversation.isGroup) {
            return GROUP_CHAT;
        }
        return conversation.isMultiChat ? MULTI_PERSON_CHAT : ONE_TO_ONE;
    }
}
