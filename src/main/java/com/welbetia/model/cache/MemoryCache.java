package com.welbetia.model.cache;

import android.util.LruCache;

/**
 * A cache held in memory, with a bound on its size, that is emptied when memory runs low.
 */
public class MemoryCache<K, V> {
    private final LruCache<K, V> cache;

    public MemoryCache(int maxSize) {
        cache = new LruCache<K, V>(maxSize);
    }

    /**
     * Drops everything held.
     */
    public void trim() {
        cache.evictAll();
    }
}
