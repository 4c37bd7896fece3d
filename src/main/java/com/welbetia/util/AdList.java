package com.welbetia.util;

import com.welbetia.async.Preconditions;
import com.welbetia.async.Result;
import com.welbetia.model.observers.core.BaseObservable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list (of selected items, usually) that tells its observers when items are added or removed;
 * reading it inside a task makes the task follow it.
 */
public class AdList<T> extends BaseObservable implements Result<List<T>> {

    public final List<T> items;

    public AdList() {
        this(new ArrayList<T>());
    }

    public AdList(List<T> items) {
        this.items = items;
    }

    /** The items (the list itself: don't change it, use add and remove). */
    public List<T> get() {
        Preconditions.onGetterCalled(this);
        return items;
    }

    public T get(int index) {
        return get().get(index);
    }

    public int size() {
        return get().size();
    }

    /** Adds item, unless held already. */
    public void add(T item) {
        if (!items.contains(item)) {
            items.add(item);
            notifyObservers();
        }
    }

    public void remove(Object item) {
        if (items.remove(item)) {
            notifyObservers();
        }
    }

    /** Replaces the item at index. */
    public void set(int index, T item) {
        items.set(index, item);
        notifyObservers();
    }

    public void clear() {
        if (!items.isEmpty()) {
            items.clear();
            notifyObservers();
        }
    }
}
