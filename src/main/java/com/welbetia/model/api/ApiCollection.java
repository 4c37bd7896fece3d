package com.welbetia.model.api;

import com.welbetia.async.ChangeListener;
import com.welbetia.async.QueryResult;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.model.JsonRecord;
import com.welbetia.model.ListStore;
import com.welbetia.model.api.cache.ApiObjectCache;
import com.welbetia.model.query.ApiQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The elements of the list a query names, read as objects of one class: pending until the core
 * has answered, then kept up to date with what the core adds, changes and removes.
 */
public class ApiCollection<T> implements QueryResult<T>, Result<List<T>> {
    protected final ListStore store;
    public final ApiQuery query;
    protected final Class<T> kind;

    private final org.json.JSONObject criteria;

    public ApiCollection(ListStore store, ApiQuery query, Class<T> kind) {
        this(store, query, kind, query.criteria());
    }

    /**
     * The elements of the query's list that have the values of criteria (all without).
     */
    public ApiCollection(ListStore store, ApiQuery query, Class<T> kind, org.json.JSONObject criteria) {
        this.store = store;
        this.query = query;
        this.kind = kind;
        this.criteria = criteria;
    }

    ListStore.ListResult<? extends JsonRecord> result() {
        return store.select(query.type, criteria);
    }

    @Override
    public List<T> get() throws TaskException {
        List<T> items = new ArrayList<T>();
        for (JsonRecord record : result().get()) {
            items.add(ApiObjectCache.convert(record, kind));
        }
        return items;
    }

    @Override
    public boolean isPending() throws TaskException {
        return result().isPending();
    }

    @Override
    public void addListener(ChangeListener listener) {
        result().addListener(listener);
    }

    @Override
    public void removeListener(ChangeListener listener) {
        result().removeListener(listener);
    }

    /**
     * The elements of the query's list by key, as objects of the collection's class.
     */
    public ApiObjectCache<T> getCache() {
        return new ApiObjectCache<T>(store, query.type, kind);
    }
}
