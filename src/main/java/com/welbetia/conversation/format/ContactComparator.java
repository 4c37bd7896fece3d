package com.welbetia.conversation.format;

import com.welbetia.async.Result;
import com.welbetia.async.TaskException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list holding the items of another list in the order {@link #compare} gives. It reads the
 * other list while computing, so it computes again when that list changes.
 */
public abstract class ContactComparator<E> extends CachedLoader<E> {

    private final Result<? extends List<? extends E>> input;

    public ContactComparator(Result<? extends List<? extends E>> input) {
        this.input = input;
    }

    /** Negative when the first item comes first, positive when the second does, 0 when equal. */
    public abstract int compare(Object first, Object second) throws TaskException;

    @Override
    protected List<E> compute() throws TaskException {
        List<E> sorted = new ArrayList<E>();
        List<? extends E> items = input.get();
        if (items != null) {
            sorted.addAll(items);
            Collections.sort(sorted, new Comparator<E>() {
                @Override
                public int compare(E first, E second) {
                    return ContactComparator.this.compare(first, second);
                }
            });
        }
        return sorted;
    }
}
