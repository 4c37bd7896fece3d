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

    default boolean isFailed() throws TaskException {
        return isError();
    }

    default boolean hasError() throws TaskException {
        return isError();
    }

    default boolean hasFailed() throws TaskException {
        return isError();
    }

    default boolean isLoading() throws TaskException {
        return isPending();
    }

    default List<E> getData() throws TaskException {
        return get();
    }

    default List<E> getItems() throws TaskException {
        return get();
    }

    default List<E> getValue() throws TaskException {
        return get();
    }

    default List<E> getResult() throws TaskException {
        return get();
    }

    default List<E> getResults() throws TaskException {
        return get();
    }

    default int size() throws TaskException {
        return get().size();
    }

    default int getCount() throws TaskException {
        return size();
    }

    default boolean isEmpty() throws TaskException {
        return get().isEmpty();
    }

    /**
     * Whether the list is still to come: its callers (the invite screen) fill the category list
     * once this is false and hold back invitations while the blocked list is still being loaded.
     */
    default boolean hasItems() throws TaskException {
        return isPending();
    }

    default void addChangeListener(ChangeListener listener) {
        addListener(listener);
    }

    default void removeChangeListener(ChangeListener listener) {
        removeListener(listener);
    }

    /** The item at position. */
    default E get(int position) throws TaskException {
        return get().get(position);
    }
}
