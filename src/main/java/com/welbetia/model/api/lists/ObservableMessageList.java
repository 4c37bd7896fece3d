package com.welbetia.model.api.lists;

import com.welbetia.async.ChangeListener;
import com.welbetia.model.api.cache.ApiObjectCache;
import com.welbetia.model.api.cache.CachedItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A window of consecutive messages of a conversation, read from a cache by the keys buildKey
 * makes of their ids: the ids firstId to firstId + size - 1. Listeners hear which positions were
 * inserted, removed or changed when the window moves or its messages change.
 */
public abstract class ObservableMessageList<T> {
    private final ApiObjectCache<T> cache;
    private final List<ListChangeListener> listeners = new CopyOnWriteArrayList<ListChangeListener>();
    /**
     * The items of the window by their ids.
     */
    public final Map<Long, CachedItem<T>> items = new LinkedHashMap<Long, CachedItem<T>>();
    private final Map<Long, ChangeListener> itemListeners = new LinkedHashMap<Long, ChangeListener>();
    public long firstId;
    public int size;

    public ObservableMessageList(ApiObjectCache<T> cache) {
        this.cache = cache;
    }

    /**
     * The cache key of the message with this id.
     */
    public abstract String buildKey(long id);

    public void addListener(ListChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ListChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The message at this position of the window.
     */
    public T get(int position) {
        return item(firstId + position).get();
    }

    private synchronized CachedItem<T> item(final long id) {
        CachedItem<T> item = items.get(id);
        if (item == null) {
            item = cache.lookup(buildKey(id));
            items.put(id, item);
            ChangeListener listener = new ChangeListener() {
                @Override
                public void onChange() {
                    long position = id - firstId;
                    if (position >= 0 && position < size) {
                        for (ListChangeListener changeListener : listeners) {
                            changeListener.onItemsChanged((int) position, 1);
                        }
                    }
                }
            };
            itemListeners.put(id, listener);
            item.addListener(listener);
        }
        return item;
    }

    /**
     * Moves the window to the count ids from first. Filling an empty window, emptying it, or
     * growing or shrinking it at the end tells the listeners what was inserted or removed there;
     * any other move changes the whole list.
     */
    public void setRange(long first, int count) {
        if (count < 0) {
            count = 0;
        }
        long oldFirst;
        int oldSize;
        synchronized (this) {
            oldFirst = firstId;
            oldSize = size;
            if (oldFirst == first && oldSize == count) {
                return;
            }
            firstId = first;
            size = count;
            for (java.util.Iterator<Map.Entry<Long, CachedItem<T>>> entries = items.entrySet().iterator(); entries.hasNext(); ) {
                Map.Entry<Long, CachedItem<T>> entry = entries.next();
                long id = entry.getKey();
                if (id < first || id >= first + count) {
                    entry.getValue().removeListener(itemListeners.remove(id));
                    entries.remove();
                }
            }
        }
        for (ListChangeListener listener : listeners) {
            if (oldSize == 0) {
                listener.onItemsInserted(0, count);
            } else if (count == 0) {
                listener.onItemsRemoved(0, oldSize);
            } else if (oldFirst == first && count > oldSize) {
                listener.onItemsInserted(oldSize, count - oldSize);
            } else if (oldFirst == first) {
                listener.onItemsRemoved(count, oldSize - count);
            } else {
                listener.onDataSetChanged();
            }
        }
    }
}
