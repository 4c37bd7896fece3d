package com.welbetia.ui.activities;

import com.zennonix.app.Alaska;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.Group;
import com.welbetia.model.Conversation;

/**
 * One row of a chat list outside the chats tab (the chats widget, the chat picker): a
 * conversation, or a group chat. The picker fills in subtitle (the names it is searched by) and
 * may hide a row.
 */
public final class ChatListItem {

    public enum ItemType {
        CONVERSATION
    }

    public final ItemType type = ItemType.CONVERSATION;

    /** The conversation; null for a group chat. */
    public final Conversation conversation;

    /** The group chat; null for a conversation. */
    public final ContactRecord groupChat;

    /** The same group chat, under the name the chat picker reads. */
    public final ContactRecord contactRecord;

    public final boolean isGroupChat;

    /** The group's avatar (its hash) for a conversation of a group; null otherwise. */
    public final String groupAvatar;

    /** The group a conversation belongs to (its groupUri); null for a group chat. */
    public final Group group;

    /** Whether the other side is typing now. */
    public final boolean typing;

    public String subtitle;

    public boolean hidden;

    public ChatListItem(Conversation conversation, String groupAvatar, boolean typing) {
        this.conversation = conversation;
        this.groupChat = null;
        this.contactRecord = null;
        this.isGroupChat = false;
        this.groupAvatar = groupAvatar;
        this.typing = typing;
        this.group = conversation.groupUri.isEmpty() ? null : Alaska.getBbidModel().getGroup(conversation.groupUri);
    }

    public ChatListItem(Conversation conversation, boolean typing) {
        this(conversation, null, typing);
    }

    public ChatListItem(ContactRecord groupChat) {
        this.conversation = null;
        this.groupChat = groupChat;
        this.contactRecord = groupChat;
        this.isGroupChat = true;
        this.groupAvatar = null;
        this.typing = false;
        this.group = null;
    }

    /** What the row is known by: the conversation's id, or the group chat's uri. */
    public String getKey() {
        return conversation != null ? conversation.id : groupChat.uri;
    }
}
