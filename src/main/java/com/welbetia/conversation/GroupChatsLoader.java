package com.welbetia.conversation;

import com.welbetia.async.TaskException;
import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.ContactStore;
import com.welbetia.calendar.GroupRestoreStatus;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.model.DataStore;
import com.welbetia.ui.model.ListItem;
import com.zennonix.app.Alaska;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows of the chat list's groups tab: first a banner for each group whose restore is under
 * way or failed, then the groups' chats, the most recent first. It loads again when the groups
 * store changes.
 */
public final class GroupChatsLoader extends CachedLoader<ListItem> {

    private final DataStore dataStore;

    public GroupChatsLoader(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Override
    protected List<ListItem> compute() throws TaskException {
        ContactStore groups = Alaska.getBbidModel();
        List<ListItem> banners = new ArrayList<ListItem>();
        for (GroupRestoreStatus status : groups.getGroupRestoreStatuses().get()) {
            banners.add(new ListItem.BannerItem(status));
        }
        List<ListItem> chats = new ArrayList<ListItem>();
        for (ContactRecord record : groups.getGroupConversations().get()) {
            chats.add(new ListItem.ProfileItem(record));
        }
        Collections.sort(chats, MessageChatsLoader.ORDER);
        List<ListItem> items = new ArrayList<ListItem>(banners);
        items.addAll(chats);
        return items;
    }
}
