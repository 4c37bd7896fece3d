package com.welbetia.async;

import com.welbetia.model.observers.core.BaseObservable;

import java.util.ArrayList;
import java.util.List;

/**
 * A value computed from other sources and cached: {@link #get()} computes it the first time and
 * then returns the cached value until a source read while computing changes. Then the loader
 * computes again and tells its own observers if the value differs (every time with
 * {@link #alwaysNotify}). A loader computes its value in {@link #compute()}.
 */
public abstract class Loader<T> extends BaseObservable implements Result<T> {

    /** Whether a failed computation is passed on to the reader of {@link #get()}. */
    public boolean failOnLoadFailure = true;

    /** Whether observers are told of every recomputation, also when the value stays equal. */
    public boolean alwaysNotify;

    /** Makes the next {@link #get()} compute, even when the cached value is still valid. */
    public boolean forceLoad;

    private T value;
    private boolean valid;
    private List<ChangeSource> sources = new ArrayList<ChangeSource>();

    private final ChangeListener sourceListener = new ChangeListener() {
        @Override
        public void onChange() {
            onSourceChanged();
        }
    };

    public Loader() {
    }

    public Loader(byte unused) {
    }

    /** Computes the value. */
    protected abstract T compute() throws TaskException;

    /** The value, computed if the cached one isn't valid; reading it inside a task tracks it. */
    public T get() throws TaskException {
        Preconditions.onGetterCalled(this);
        if (!valid || forceLoad) {
            forceLoad = false;
            recompute();
        }
        return value;
    }

    /** The value without tracking the read: computed first if the cached one isn't valid. */
    public T peek() {
        activate();
        return value;
    }

    /** Computes the value now if it isn't valid. */
    public void activate() {
        if (!valid) {
            try {
                recompute();
            } catch (TaskException e) {
                // Waits for a source to change.
            }
        }
    }

    /** Drops the cached value, so the next read computes, and tells the observers. */
    public void invalidate() {
        valid = false;
        notifyObservers();
    }

    /** Reloads: a loader that keeps state besides the value clears it here (the likes screen's loader does). */
    public void refresh() {
        invalidate();
    }

    /** Starts over: a loader that keeps state besides the value drops it here (the likes screen's loader does). */
    public void reset() {
        invalidate();
    }

    /** Stops watching the sources and drops the cached value. */
    public void dispose() {
        unsubscribe();
        valid = false;
        value = null;
    }

    private void recompute() throws TaskException {
        unsubscribe();
        final List<Object> result = new ArrayList<Object>(1);
        List<ChangeSource> found = new ArrayList<ChangeSource>();
        try {
            Preconditions.collect(new Preconditions.Body() {
                @Override
                public void run() throws TaskException {
                    result.add(compute());
                }
            }, found);
        } catch (TaskException e) {
            subscribe(found);
            valid = false;
            if (failOnLoadFailure) {
                throw e;
            }
            return;
        } catch (RuntimeException e) {
            subscribe(found);
            valid = false;
            throw e;
        }
        @SuppressWarnings("unchecked")
        T computed = (T) result.get(0);
        value = computed;
        valid = true;
        subscribe(found);
    }

    private void onSourceChanged() {
        T old = value;
        boolean wasValid = valid;
        valid = false;
        if (!alwaysNotify && wasValid && hasListeners()) {
            try {
                recompute();
                // A value that is itself observable (a store record) may have changed in place, so
                // its readers are told even when it is the same object.
                if (valid && !(value instanceof ChangeSource) && (old == null ? value == null : old.equals(value))) {
                    return;
                }
            } catch (RuntimeException e) {
                // Observers are told; their read sees the failure.
            }
        } else {
            unsubscribe();
        }
        notifyObservers();
    }

    private void subscribe(List<ChangeSource> found) {
        sources = found;
        for (ChangeSource source : sources) {
            if (source != this) {
                source.addListener(sourceListener);
            }
        }
    }

    private void unsubscribe() {
        for (ChangeSource source : sources) {
            source.removeListener(sourceListener);
        }
        sources = new ArrayList<ChangeSource>();
    }
}
