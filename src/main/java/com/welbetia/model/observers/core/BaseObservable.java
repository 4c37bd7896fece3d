package com.welbetia.model.observers.core;

import com.welbetia.async.ChangeListener;
import com.welbetia.async.ChangeSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link ChangeSource} that keeps its listeners and tells them all on {@link #notifyObservers()}.
 * Subclasses call {@code Preconditions.onGetterCalled(this)} in their getters.
 */
public class BaseObservable implements ChangeSource {

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

    @Override
    public void addListener(ChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /** Whether anything listens to this source. */
    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /** Drops every listener. */
    public void dispose() {
        listeners.clear();
    }

    /** Tells every listener that this source changed. */
    public void notifyObservers() {
        for (ChangeListener listener : new ArrayList<ChangeListener>(listeners)) {
            listener.onChange();
        }
    }
}
