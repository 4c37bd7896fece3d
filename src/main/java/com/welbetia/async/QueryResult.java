package com.welbetia.async;

import java.util.List;

/**
 * The result of a query for a list: pending until the list has been loaded, then the list. Reading
 * it inside a task, monitor or loader makes that one run again when the result changes.
 */
public interface QueryResult<E> extends ChangeSource {

    /** The items; empty while pending. */
    List<E> get() throws TaskException;

    /** Whether the list is still being loaded. */
    boolean isPending() throws TaskException;

    /** Whether the query failed; the list is then empty. */
    default boolean isError() throws TaskException {
        return false;
    }

    default int size() throws TaskException {
        return get().size();
    }

    default boolean isEmpty() throws TaskException {
        return get().isEmpty();
    }

    /** The item at position. */
    default E get(int position) throws TaskException {
        return get().get(position);
    }
}
