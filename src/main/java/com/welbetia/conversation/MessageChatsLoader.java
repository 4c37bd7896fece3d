package com.welbetia.conversation;

import com.welbetia.async.TaskException;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.ui.model.ListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The rows of the chat list's messages tab: one per conversation of the store that is not a group
 * chat, pinned ones first, then the most recent first. It loads again when the store's
 * conversations change.
 */
public final class MessageChatsLoader extends CachedLoader<ListItem> {

    /** Pinned rows first, then newer before older. */
    static final Comparator<ListItem> ORDER = new Comparator<ListItem>() {
        @Override
        public int compare(ListItem a, ListItem b) {
            boolean pinnedA = a instanceof ListItem.SummaryItem && ((ListItem.SummaryItem) a).pinned;
            boolean pinnedB = b instanceof ListItem.SummaryItem && ((ListItem.SummaryItem) b).pinned;
            if (pinnedA != pinnedB) {
                return pinnedA ? -1 : 1;
            }
            return a.timestamp < b.timestamp ? 1 : (a.timestamp == b.timestamp ? 0 : -1);
        }
    };

    private final DataStore dataStore;

    public MessageChatsLoader(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    protected List<ListItem> compute() throws TaskException {
        List<ListItem> items = new ArrayList<ListItem>();
        for (Conversation conversation : dataStore.getConversationList().get()) {
            if (conversation.isGroup) {
                continue;
            }
            items.add(new ListItem.SummaryItem(conversation, conversation.json.optBoolean("pinned", false)));
        }
        Collections.sort(items, ORDER);
        return items;
    }
}
