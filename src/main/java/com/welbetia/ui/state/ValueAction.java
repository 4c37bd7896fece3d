package com.welbetia.ui.state;

/**
 * Defines generic action object that may hold some value.
 * @param <T> the type of the value property
 */
public abstract class ValueAction<T> implements Action {

    /**
     * Holds data object of the action. It's up to you
     * to decide on the type
     */
    public T value;

    /**
     * Creates new instance with value property
     */
    public ValueAction(T value) {
        // value is public and not final, so it can be replaced after construction.
        this.value = value;
    }
}
