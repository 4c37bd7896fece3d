package com.welbetia.conversation.format;

import com.welbetia.async.ListLoader;
import com.welbetia.async.ListSource;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;

import java.util.Collections;
import java.util.List;

/**
 * A {@link Loader} of a list, with the list's reads at hand. The code names the computation in
 * several more ways than a plain loader: the chain goes on from {@link Loader#fetch()}.
 */
public abstract class CachedLoader<E> extends Loader<List<E>> implements ListLoader<E>, ListSource<E> {

    /** The cached list itself: invalidating it makes the next read compute again. */
    public final Loader<List<E>> cache = this;
    public final Loader<List<E>> source = this;
    public final Loader<List<E>> monitor = this;
    public final Loader<List<E>> observable = this;
    public final CachedLoader<E> loader = this;
    public final CachedLoader<E> changeNotifier = this;

    public CachedLoader() {
    }

    public CachedLoader(byte unused) {
    }

    @Override
    protected List<E> fetch() throws TaskException {
        return loadItems();
    }

    protected List<E> loadItems() throws TaskException {
        return computeList();
    }

    /** The end of the chain: a loader that overrides none of the names holds an empty list. */
    protected List<E> computeList() throws TaskException {
        return Collections.emptyList();
    }

    /** The list, never null. */
    @Override
    public List<E> get() throws TaskException {
        List<E> list = super.get();
        return list != null ? list : Collections.<E>emptyList();
    }

    public List<E> getItems() throws TaskException {
        return get();
    }

    public List<E> getList() throws TaskException {
        return get();
    }

    public int size() throws TaskException {
        return get().size();
    }

    public int getCount() throws TaskException {
        return size();
    }

    public int getSize() throws TaskException {
        return size();
    }

    public boolean contains(Object item) throws TaskException {
        return get().contains(item);
    }

    public E getItem(int position) throws TaskException {
        return get().get(position);
    }

    public E get(int position) throws TaskException {
        return getItem(position);
    }

    public int getTotalCount() throws TaskException {
        return size();
    }

    public void close() {
        dispose();
    }

    /** Drops the cached list and tells the observers, so the next read computes it again. */
    public void refreshData() {
        invalidate();
    }

    public void notifyChanged() {
        invalidate();
    }
}
