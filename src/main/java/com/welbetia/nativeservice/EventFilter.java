/*
 * Wraps each listener in a filter registered on the channel that passes on only messages whose
 * type equals this filter's type, and passes on every resync. The map ties each listener to its
 * wrapper, so removal detaches the same wrapper.
 */
package com.welbetia.nativeservice;

import java.util.HashMap;
import java.util.Map;

/**
 * The listeners of one kind of message on a channel (such as "listAdd"): each hears only the
 * messages of that type, and every resync.
 */
public final class EventFilter {
    private final AdApiClient channel;
    private final String type;
    /**
     * Keyed by the caller's listener. The channel only knows the wrapper, so removal must look it
     * up here.
     */
    private final Map<EventListener, EventListener> filters = new HashMap<EventListener, EventListener>();

    public EventFilter(AdApiClient channel, String type) {
        this.channel = channel;
        this.type = type;
    }

    public synchronized void addListener(final EventListener listener) {
        // Null or already added listeners are ignored, so no listener gets a message twice.
        if (listener == null || filters.containsKey(listener)) {
            return;
        }
        EventListener filter = new EventListener() {
            @Override
            public void onEvent(ServiceMessage message) {
                if (type.equals(message.type)) {
                    listener.onEvent(message);
                }
            }

            @Override
            public void onResync() {
                listener.onResync();
            }
        };
        filters.put(listener, filter);
        channel.addListener(filter);
    }

    public synchronized void removeListener(EventListener listener) {
        // A listener that was never added finds no wrapper and changes nothing.
        EventListener filter = filters.remove(listener);
        if (filter != null) {
            channel.removeListener(filter);
        }
    }
}
