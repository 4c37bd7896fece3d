/*
 * Wraps a Loader whose value is a list, so that every read goes through get(), which turns a null
 * result into an empty list. The methods size, contains and getItem are shortcuts on that list.
 */
package com.welbetia.conversation.format;

import com.welbetia.async.ListLoader;
import com.welbetia.async.ListSource;
import com.welbetia.async.Loader;
import com.welbetia.async.TaskException;

import java.util.Collections;
import java.util.List;

/**
 * A {@link Loader} of a list, with the list's reads at hand.
 */
public abstract class CachedLoader<E> extends Loader<List<E>> implements ListLoader<E>, ListSource<E> {

    public CachedLoader() {
    }

    public CachedLoader(byte unused) {
    }

    /** The list, never null. */
    @Override
    public List<E> get() throws TaskException {
        List<E> list = super.get();
        return list != null ? list : Collections.<E>emptyList();
    }

    public int size() throws TaskException {
        return get().size();
    }

    public boolean contains(Object item) throws TaskException {
        return get().contains(item);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size minus 1, which includes
     * every position when the list is empty.
     */
    public E getItem(int position) throws TaskException {
        return get().get(position);
    }

}
