/*
 * Declares what a channel's chats summary reads: the chat list, a picture by uri (wrapped in a
 * Result), a channel by uri, a formatted text, and one message by its chat uri and id. Each read
 * may fail with TaskException.
 */
package com.welbetia.ui.datasource;

import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Channel;
import com.welbetia.model.Conversation;
import com.welbetia.model.Message2;

import java.util.List;

/**
 * Where a channel's chats summary reads the chats, their messages and pictures from.
 */
public interface ChannelDataSource {
    List<Conversation> getConversations() throws TaskException;

    Result<AvatarContent> getAvatar(String uri) throws TaskException;

    Channel getChannel(String channelUri) throws TaskException;

    String getFormattedText(String text) throws TaskException;

    Message2 getMessage(String conversationUri, long messageId) throws TaskException;
}
