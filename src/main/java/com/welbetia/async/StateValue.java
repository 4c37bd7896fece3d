package com.welbetia.async;

import com.welbetia.util.ObservableValue;

/**
 * A state held by the app (of the account, the device), watched as an {@link ObservableValue}.
 */
public class StateValue<T> extends ObservableValue<T> implements Holder<T>, StateSubject<T> {

    public StateValue(T value) {
        super(value);
    }
}
