package com.welbetia.util.glympse;

import com.glympse.android.a.af;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's own Glympse shares, by the conversation each was shared in.
 */
public final class GlympseStore {

    /** A share of the user's location in a conversation. */
    public static final class Entry {
        public final String conversationUri;
        final af ticket;

        Entry(String conversationUri, af ticket) {
            this.conversationUri = conversationUri;
            this.ticket = ticket;
        }
    }

    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    /** The user shares the location in the conversation with this ticket. */
    public synchronized void add(String conversationUri, af ticket) {
        entries.put(conversationUri, new Entry(conversationUri, ticket));
    }

    public synchronized boolean hasConversation(String conversationUri) {
        return entries.containsKey(conversationUri);
    }

    /** The share in the conversation, or null. */
    public synchronized Entry getEntry(String conversationUri) {
        return entries.get(conversationUri);
    }

    /** The ticket of the share, or null for none. */
    public af getTicket(Entry entry) {
        return entry == null ? null : entry.ticket;
    }
}
