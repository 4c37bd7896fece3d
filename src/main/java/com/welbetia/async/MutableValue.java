package com.welbetia.async;

import com.welbetia.util.ObservableValue;

/**
 * An {@link ObservableValue} under the name some callers give it.
 */
public class MutableValue<T> extends ObservableValue<T> {

    public MutableValue(T value) {
        super(value);
    }
}
