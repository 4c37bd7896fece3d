package com.welbetia.util;

/**
 * An {@link ObservableValue} under the name some callers give it.
 */
public class ValueHolder<T> extends ObservableValue<T> {

    public ValueHolder(T value) {
        super(value);
    }
}
