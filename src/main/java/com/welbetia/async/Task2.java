package com.welbetia.async;

/**
 * A condition run by a {@link TaskRunner}: it is run again each time what it read changes, until
 * it returns true.
 */
public interface Task2 {

    /** Returns true once the task is done. */
    boolean run() throws TaskException;
}
