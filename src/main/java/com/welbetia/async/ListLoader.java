package com.welbetia.async;

import java.util.List;

/**
 * A {@link Result} holding a list, under the name some callers give it.
 */
public interface ListLoader<E> extends Result<List<E>> {
}
