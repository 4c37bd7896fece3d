package com.welbetia.util;

import com.welbetia.async.Observable;
import com.welbetia.async.Preconditions;
import com.welbetia.async.Result;
import com.welbetia.model.observers.core.BaseObservable;

/**
 * Holds a value; reading it inside a task or loader makes that task or loader run again when
 * the value is set to something else.
 */
public class ObservableValue<T> extends BaseObservable implements Result<T>, Observable<T> {

    private T value;

    public ObservableValue(T value) {
        this.value = value;
    }

    public T get() {
        Preconditions.onGetterCalled(this);
        return value;
    }

    /** The value, without making the reading task follow it. */
    public T peekValue() {
        return value;
    }

    /** Sets the value; observers are told only if it differs from the one held. */
    public void set(T value) {
        T old = this.value;
        this.value = value;
        if (old == null ? value != null : !old.equals(value)) {
            notifyObservers();
        }
    }

    /** A value is never pending: it is there from the start. */
    public boolean isPending() {
        Preconditions.onGetterCalled(this);
        return false;
    }
}
