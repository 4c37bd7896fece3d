/*
 * Serves ChannelDataSource requests by forwarding each call to a DataStore. The avatar and
 * display-name lookups first turn the string into a contact through getContact, and
 * getConversations waits on the store's result with get(). getMessage passes only the last path
 * segment of its string, taken through MessageFormatter, together with the unchanged long.
 */
package com.welbetia.ui.views;

import com.welbetia.model.AvatarContent;
import com.welbetia.model.Channel;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.ui.datasource.ChannelDataSource;

import java.util.List;

public final class DataStoreChannelDataSource implements ChannelDataSource {

    /**
     * Set once in the constructor and never reassigned here.
     */
    private DataStore dataStore;

    public DataStoreChannelDataSource(DataStore dataStore) {

        this.dataStore = dataStore;
    }

    @Override
    public final List<Conversation> getConversations() throws TaskException {
        return dataStore.getConversations().get();
    }

    @Override
    public final Result<AvatarContent> getAvatar(String s) throws TaskException {
        return dataStore.getAvatar(dataStore.getContact(s));
    }

    @Override
    public final Channel getChannel(String s) throws TaskException {
        return dataStore.getChannel(s);
    }

    @Override
    public final String getFormattedText(String s) throws TaskException {
        return MessageFormatter.displayName(dataStore.getContact(s));
    }

    @Override
    public final Message2 getMessage(String s, long l) throws TaskException {
        return dataStore.getMessage(MessageFormatter.lastPathSegment(s), l);
    }
}
