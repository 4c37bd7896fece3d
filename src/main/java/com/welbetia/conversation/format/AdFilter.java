package com.welbetia.conversation.format;

import com.welbetia.async.Result;
import com.welbetia.async.TaskException;

import java.util.ArrayList;
import java.util.List;

/**
 * A list holding the items of another list that {@link #accept} keeps, in their order. It reads
 * the other list while computing, so it computes again when that list changes.
 */
public abstract class AdFilter<E> extends CachedLoader<E> {

    private final Result<? extends List<? extends E>> input;

    public AdFilter(Result<? extends List<? extends E>> input) {
        this.input = input;
    }

    /** Whether the item stays in the filtered list. */
    protected abstract boolean accept(E item) throws TaskException;

    @Override
    protected List<E> compute() throws TaskException {
        List<E> kept = new ArrayList<E>();
        List<? extends E> items = input.get();
        if (items != null) {
            for (E item : items) {
                if (accept(item)) {
                    kept.add(item);
                }
            }
        }
        return kept;
    }
}
