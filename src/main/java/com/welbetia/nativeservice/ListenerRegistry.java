package com.welbetia.nativeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one message source. A listener may add or remove listeners while a message is
 * being dispatched: the dispatch goes to the listeners present when it started.
 */
public final class ListenerRegistry {
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adding a listener that is already registered does nothing.
     */
    public void add(EventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void remove(EventListener listener) {
        listeners.remove(listener);
    }

    public int size() {
        return listeners.size();
    }

    public void dispatch(ServiceMessage message) {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onEvent(message);
        }
    }

    public void resync() {
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onResync();
        }
    }
}
