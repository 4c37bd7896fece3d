package com.welbetia.async;

/**
 * A {@link Result} under the name some callers give it.
 */
public interface DataSource<T> extends Result<T> {
}
