package com.welbetia.conversation;

import com.welbetia.ads.AdConfigs;
import com.welbetia.ads.AdsModel;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.async.TaskException;
import com.welbetia.conversation.format.CachedLoader;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;
import com.welbetia.ui.model.ListItem;
import com.zennonix.app.Alaska;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The rows of the chat list's messages tab: one per conversation of the store that is not a group
 * chat, pinned ones first, then the most recent first, and the chat list ads placed among them.
 * It loads again when the store's conversations or the ads change.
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
        for (Conversation conversation : dataStore.getConversations().get()) {
            if (conversation.isGroup) {
                continue;
            }
            items.add(new ListItem.SummaryItem(conversation, conversation.json.optBoolean("pinned", false)));
        }
        Collections.sort(items, ORDER);
        // the chat list ads the core has placed, each at its slot: the first ad row (one lower
        // under a pinned chat), then one every chatFreq rows
        AdsModel ads = Alaska.getDataModel();
        int firstRow = ads.getAdjustedInsertPos(dataStore.getChatCount());
        firstRow = firstRow <= 1 && dataStore.hasPinnedChat() ? firstRow + 1 : firstRow;
        for (SponsoredAd ad : ads.getChatListAds().get()) {
            if (AdConfigs.getOrderingIndex(ad) > 0 && !ad.hidden) {
                ListItem.ChatItem row = new ListItem.ChatItem(ad);
                row.position = Math.min(items.size(), firstRow - 1 + (int) (AdConfigs.getOrderingIndex(ad) - 1) * ads.getChatFreq());
                items.add(row.position, row);
            }
        }
        return items;
    }
}
