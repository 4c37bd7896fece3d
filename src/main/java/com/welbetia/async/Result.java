package com.welbetia.async;

/**
 * A value that can be read and watched: reading it inside a task, monitor or loader makes that
 * one run again when the value changes.
 */
public interface Result<T> extends ChangeSource {

    T get() throws TaskException;

}
