package com.welbetia.async;

/**
 * A {@link QueryResult} under the name some callers give it.
 */
public interface ObservableList<E> extends QueryResult<E> {
}
