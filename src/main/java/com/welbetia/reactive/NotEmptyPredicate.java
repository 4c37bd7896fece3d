/*
 * Filters a stream of Boolean values, letting through only false ones; the shared INSTANCE serves
 * every caller.
 */
package com.welbetia.reactive;

import io.reactivex.functions.Predicate;

/**
 * Passes only values that are false.
 */
final class NotEmptyPredicate<T> implements Predicate {
    public static final NotEmptyPredicate INSTANCE = new NotEmptyPredicate<>();

    @Override
    public final boolean test(Object o) {
        Boolean pending = (Boolean)o;
        return !pending;
    }
}
