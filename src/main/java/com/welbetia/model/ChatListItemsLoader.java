package com.welbetia.model;

import com.welbetia.async.TaskException;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.ui.activities.ChatListItem;
import com.welbetia.util.TriState;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's conversations as rows the chat search lists: one ChatListItem for each conversation
 * the core has confirmed. It follows the conversation list's changes.
 */
public final class ChatListItemsLoader extends CachedLoader<ChatListItem> {
    private final DataStore dataStore;

    public ChatListItemsLoader(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    protected List<ChatListItem> compute() throws TaskException {
        List<ChatListItem> items = new ArrayList<ChatListItem>();
        for (Conversation conversation : dataStore.getConversations().get()) {
            if (conversation.exists == TriState.YES) {
                items.add(new ChatListItem(conversation, false));
            }
        }
        return items;
    }
}
