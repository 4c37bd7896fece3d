package com.welbetia.model.api.cache;

import com.welbetia.model.JsonRecord;
import com.welbetia.model.ListStore;
import com.welbetia.model.api.ApiObject;

/**
 * The elements of one of the core's lists by key, read as objects of one class. An element not
 * held yet is asked of the core when it is looked up.
 */
public final class ApiObjectCache<T> {
    private final ListStore store;
    public final String type;
    private final Class<T> kind;

    public ApiObjectCache(ListStore store, String type, Class<T> kind) {
        this.store = store;
        this.type = type;
        this.kind = kind;
    }

    public CachedItem<T> lookup(String key) {
        return new CachedItem<T>(key, store.lookup(type, key), kind);
    }

    /**
     * A record as an object of this class: the record itself when it is one, otherwise the element
     * it holds read as one (a record of another kind of the same list is read anew).
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(JsonRecord record, Class<T> kind) {
        if (kind.isInstance(record)) {
            return (T) record;
        }
        if (record instanceof ApiObject) {
            return ((ApiObject) record).as(kind);
        }
        if (JsonRecord.class.isAssignableFrom(kind)) {
            // the same element, read as the other record kind its list is asked for as
            try {
                java.lang.reflect.Constructor<T> constructor = kind.getDeclaredConstructor();
                constructor.setAccessible(true);
                T view = constructor.newInstance();
                if (record.exists == com.welbetia.util.TriState.YES) {
                    ((JsonRecord) view).parse(record.json);
                }
                ((JsonRecord) view).exists = record.exists;
                return view;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(kind.getName() + " cannot be read from a list element", e);
            }
        }
        throw new IllegalArgumentException("a " + record.getClass().getSimpleName() + " is not a " + kind.getName());
    }
}
