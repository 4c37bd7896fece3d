package com.welbetia.util.glympse;

import com.glympse.android.a.af;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The user's own Glympse tickets: each conversation's key (see {@link GlympseKeys}) names a ticket
 * id, and each id its ticket.
 */
public final class GlympseTicketStore {
    public final Hashtable<String, String> keyTable = new Hashtable<String, String>();
    private final Map<String, af> tickets = new HashMap<String, af>();

    /** The user's ticket of the conversation key: its invite code is its id. */
    public synchronized void add(String key, af ticket) {
        keyTable.put(key, ticket.code);
        tickets.put(ticket.code, ticket);
    }

    /** The ticket id the key names, or null. */
    public String idFor(String key) {
        return keyTable.get(key);
    }

    /** The ticket of the id, or null. */
    public synchronized af ticketFor(String id) {
        return id == null ? null : tickets.get(id);
    }
}
