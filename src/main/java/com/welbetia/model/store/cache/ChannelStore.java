package com.welbetia.model.store.cache;

/**
 * The records of one kind that belong to one channel, read by key (e.g. the report status of each
 * post of a channel).
 */
public interface ChannelStore<R> {
    /**
     * The record with this key; it is asked of the core when not yet known.
     */
    R get(String key);
}
