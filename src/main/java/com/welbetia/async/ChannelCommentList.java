package com.welbetia.async;

import java.util.List;

/**
 * A list that is loaded from the server a page at a time: reading a range past what is loaded asks
 * for the next page. It tells its listeners when pages arrive or loading fails.
 */
public interface ChannelCommentList<T> extends ChangeSource {

    /** How many items are loaded. */
    int size() throws TaskException;

    /** How many items the server holds in all. */
    int getTotalCount() throws TaskException;

    /** Whether nothing has been loaded yet. */
    boolean isPending() throws TaskException;

    /** Whether a page is being loaded. */
    boolean isLoading() throws TaskException;

    boolean hasError() throws TaskException;

    /** The error of the last load ("ChannelNotFound", "GeneralFailure", ...), or null. */
    String getError() throws TaskException;

    /** The items from (inclusive) to to (exclusive) that are loaded; asks for the rest. */
    List<T> getRange(int from, int to) throws TaskException;

    /** The loaded item with key, or null. */
    T get(String key) throws TaskException;

    /** Whether the query must be run again (its results are stale). */
    boolean needsRequery() throws TaskException;

    /** Loads the list again from the start; force also drops what is loaded. */
    void refresh(boolean force);

    /** Loads the first page, unless loaded; force loads it again. */
    void load(boolean force);

    /**
     * Marks the list as shown on a screen: an active list has its first page loaded (a no-op when
     * it is); an inactive one keeps what it has.
     */
    default void setActive(boolean active) {
        if (active) {
            load(false);
        }
    }

    default boolean isEmpty() throws TaskException {
        return size() == 0;
    }
}
