package com.welbetia.ui.activities;

import com.welbetia.calendar.ContactRecord;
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

    /** The same as isGroupChat, under the name the chat picker reads. */
    public final boolean isGroupItem;

    /** The group's avatar (its hash) for a conversation of a group; null otherwise. */
    public final String groupAvatar;

    /** Whether the other side is typing now. */
    public final boolean typing;

    public String subtitle;

    public boolean hidden;

    public ChatListItem(Conversation conversation, String groupAvatar, boolean typing) {
        this.conversation = conversation;
        this.groupChat = null;
        this.contactRecord = null;
        this.isGroupChat = false;
        this.isGroupItem = false;
        this.groupAvatar = groupAvatar;
        this.typing = typing;
    }

    public ChatListItem(Conversation conversation, boolean typing) {
        this(conversation, null, typing);
    }

    public ChatListItem(ContactRecord groupChat) {
        this.conversation = null;
        this.groupChat = groupChat;
        this.contactRecord = groupChat;
        this.isGroupChat = true;
        this.isGroupItem = true;
        this.groupAvatar = null;
        this.typing = false;
    }
}
