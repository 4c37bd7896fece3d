package com.welbetia.async;

import com.welbetia.util.ObservableValue;

/**
 * An {@link ObservableValue} under the name some callers give it.
 */
public class ValueCell<T> extends ObservableValue<T> {

    public ValueCell(T value) {
        super(value);
    }
}
