package com.welbetia.model.common;

import com.welbetia.async.Loader;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of another list in the order compare gives; it follows the source list's changes.
 */
public abstract class SortedListResult<T> extends Loader<List<T>> {
    private final Result<List<T>> source;

    public SortedListResult(Result<List<T>> source) {
        this.source = source;
    }

    /** Negative when the first item comes first, as a Comparator answers. */
    public abstract int compare(Object object1, Object object2) throws TaskException;

    @Override
    protected List<T> compute() throws TaskException {
        List<T> items = new ArrayList<T>(source.get());
        // An insertion sort, since compare may throw the checked TaskException.
        for (int i = 1; i < items.size(); i++) {
            T item = items.get(i);
            int j = i - 1;
            while (j >= 0 && compare(items.get(j), item) > 0) {
                items.set(j + 1, items.get(j));
                j--;
            }
            items.set(j + 1, item);
        }
        return items;
    }
}
