package com.welbetia.ui.activities;

import com.welbetia.model.Channel;
import com.welbetia.model.Conversation;

/**
 * A row of a channel's chat list: one chat of the channel, and whether its first participant is
 * typing. Rows are known by their chat's uri.
 */
final class ChatItem {
    final Conversation conversation;
    final Channel channel;
    final boolean isTyping;
    /**
     * The list's rows are all chats (its section titles are headers of the grid, not rows).
     */
    final boolean isHeader = false;

    ChatItem(Conversation conversation, Channel channel, boolean isTyping) {
        this.conversation = conversation;
        this.channel = channel;
        this.isTyping = isTyping;
    }

    String getKey() {
        return conversation.uri;
    }
}
