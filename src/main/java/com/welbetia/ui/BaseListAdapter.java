package com.welbetia.ui;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter over a list that the store fills in: while active it watches the source and
 * copies the list into its own items each time the source changes, then redraws. A row's id is
 * the hash code of the item's key.
 *
 * @param <T> the item type
 * @param <K> the key type
 */
public abstract class BaseListAdapter<T, K> extends BindingAdapter<T> {

    private final Result<List<T>> source;
    private final List<T> items = new ArrayList<>();

    private final BackgroundTask sourceMonitor = new BackgroundTask() {
        @Override
        protected void run() throws TaskException {
            // A pending source throws TaskException here, which leaves the rows shown so far.
            final List<T> list = source.get();
            items.clear();
            if (list != null) {
                items.addAll(list);
            }
            notifyDataSetChanged();
        }
    };

    public BaseListAdapter(Result<List<T>> source) {
        this.source = source;
    }

    /**
     * The key that identifies the item; by default the item is its own key.
     */
    @SuppressWarnings("unchecked")
    protected K getItemKey(T item) {
        return (K) item;
    }

    /**
     * The adapter's own copy of the source list, as of the last change seen.
     */
    protected List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public T getItem(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        final K key = getItemKey(getItem(position));
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private int observers;

    /**
     * A list or spinner that shows the adapter starts the watch (callers set the adapter and never
     * start it themselves); it stops when the last of them lets go.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        observers++;
        resume();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        if (--observers == 0) {
            pause();
        }
    }

    /** Starts watching the source. */
    @Override
    public void resume() {
        sourceMonitor.start();
    }

    /** Stops watching the source; the rows stay. */
    @Override
    public void pause() {
        sourceMonitor.stop();
    }

    /**
     * Reads the source again and shows what it holds now.
     */
    public void refresh() {
        sourceMonitor.trigger();
    }
}
