/*
 * Presents an ApiCollection as a comment list that is loaded on demand. Every read goes through
 * the parent's store select, and counts and ranges come from a full get. The loaded flag records
 * whether the list was touched, so load either starts the first select or, when forced, refreshes.
 * No error is ever reported.
 */
package com.welbetia.model.api;

import com.welbetia.async.ChannelCommentList;
import com.welbetia.async.TaskException;
import com.welbetia.model.JsonRecord;
import com.welbetia.model.ListStore;
import com.welbetia.model.api.cache.ApiObjectCache;
import com.welbetia.model.query.ApiQuery;

import java.util.List;

/**
 * The elements of the list a query names as a list loaded on demand: nothing is asked of the core
 * until it is loaded or read.
 */
public final class PagedCollection<T> extends ApiCollection<T> implements ChannelCommentList<T> {
    /**
     * Set by get, isPending and load; once it is true, load(false) does nothing and load(true)
     * refreshes.
     */
    private boolean loaded;

    public PagedCollection(ListStore store, ApiQuery query, Class<T> kind) {
        super(store, query, kind);
    }

    @Override
    public List<T> get() throws TaskException {
        loaded = true;
        return super.get();
    }

    @Override
    public int size() throws TaskException {
        return get().size();
    }

    @Override
    public int getTotalCount() throws TaskException {
        return size();
    }

    @Override
    public boolean isPending() throws TaskException {
        loaded = true;
        return super.isPending();
    }

    @Override
    public boolean isLoading() throws TaskException {
        return isPending();
    }

    @Override
    public boolean hasError() throws TaskException {
        return false;
    }

    @Override
    public String getError() throws TaskException {
        return null;
    }

    @Override
    public List<T> getRange(int from, int to) throws TaskException {
        List<T> items = get();
        // Bounds are clamped to the list: with 5 items, getRange(3, 10) gives items 3 and 4, and
        // getRange(7, 10) gives an empty list.
        int end = Math.min(to, items.size());
        return items.subList(Math.min(from, end), end);
    }

    @Override
    public T get(String key) throws TaskException {
        JsonRecord record = store.lookup(query.type, key);
        // An element that does not exist or has not arrived gives null, not an empty object.
        return record.exists == com.welbetia.util.TriState.YES ? ApiObjectCache.convert(record, kind) : null;
    }

    @Override
    public boolean needsRequery() throws TaskException {
        return false;
    }

    /**
     * Asks the core for the list again; what is held stays until the answer.
     */
    @Override
    public void refresh(boolean force) {
        store.refreshList(query.type, query.criteria());
    }

    @Override
    public void load(boolean force) {
        if (!loaded) {
            loaded = true;
            // Calls result only so that the store selects the list; its answer is not used here.
            result();
        } else if (force) {
            refresh(true);
        }
    }

    @Override
    public boolean isEmpty() throws TaskException {
        return size() == 0;
    }
}
