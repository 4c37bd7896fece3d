package com.welbetia.model.api.cache;

import com.welbetia.async.ChangeListener;
import com.welbetia.async.Preconditions;
import com.welbetia.async.Result;
import com.welbetia.model.JsonRecord;
import com.welbetia.util.TriState;

/**
 * One element of a cache by its key, read as an object of the cache's class; it changes when the
 * core sends the element.
 */
public final class CachedItem<T> implements Result<T> {
    public final String key;
    private final JsonRecord record;
    private final Class<T> kind;

    CachedItem(String key, JsonRecord record, Class<T> kind) {
        this.key = key;
        this.record = record;
        this.kind = kind;
    }

    /**
     * The element; while the core has not answered (or the element does not exist), a record class
     * gives its empty record, any other class null.
     */
    @Override
    public T get() {
        Preconditions.onGetterCalled(record);
        if (record.exists != TriState.YES && !kind.isInstance(record) && !JsonRecord.class.isAssignableFrom(kind)) {
            return null;
        }
        return ApiObjectCache.convert(record, kind);
    }

    /**
     * Whether the element exists: MAYBE until the core has answered.
     */
    public TriState exists() {
        Preconditions.onGetterCalled(record);
        return record.exists;
    }

    @Override
    public void addListener(ChangeListener listener) {
        record.addListener(listener);
    }

    @Override
    public void removeListener(ChangeListener listener) {
        record.removeListener(listener);
    }
}
