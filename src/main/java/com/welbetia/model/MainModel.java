package com.welbetia.model;

import com.welbetia.model.cache.conversation.ConversationCache;
import com.welbetia.nativeservice.AdApiClient;
import com.welbetia.nativeservice.ServiceMessage;

/**
 * The store of the core's main channel (users, chats, messages, channels) as the app reads it.
 */
public class MainModel extends DataStore {

    public final ConversationCache conversationCache = new ConversationCache();

    public MainModel(AdApiClient client) {
        super(client);
    }

    /**
     * Sends a message to the core; the same as send.
     */
    public void post(ServiceMessage message) {
        send(message);
    }

    /**
     * Sends a request to the core; the same as send.
     */
    public void sendRequest(ServiceMessage request) {
        send(request);
    }
}
