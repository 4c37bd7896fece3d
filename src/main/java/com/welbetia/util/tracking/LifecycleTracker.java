package com.welbetia.util.tracking;

import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore;

/**
 * Follows whether a conversation's screen is in the foreground: started when the screen shows
 * the conversation, refreshed when the screen comes back, and in the foreground while the
 * conversation still exists in the store.
 */
public class LifecycleTracker {

    private final DataStore dataStore;
    private final String conversationUri;
    private boolean started;

    public LifecycleTracker(DataStore dataStore, String conversationUri) {
        this.dataStore = dataStore;
        this.conversationUri = conversationUri;
    }

    public void start() {
        started = true;
    }

    /** The screen came back: it shows the conversation again. */
    public void refresh() {
        started = true;
    }

    /** Whether the screen is showing the conversation and the store still holds it. */
    public boolean isInForeground() {
        if (!started || conversationUri == null || conversationUri.isEmpty()) {
            return false;
        }
        Conversation conversation = dataStore.getConversation(conversationUri);
        return conversation != null && conversation.exists != com.welbetia.util.TriState.NO;
    }
}
