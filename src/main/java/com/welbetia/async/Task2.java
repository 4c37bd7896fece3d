package com.welbetia.async;

/**
 * A condition run by a {@link TaskRunner}: it is run again each time what it read changes, until
 * it returns true. The code names its one method in several ways; a task overrides one of them and
 * the runner calls {@link #run()}, which reaches the overridden one.
 */
public interface Task2 {

    /** Returns true once the task is done. */
    default boolean run() throws TaskException {
        return execute();
    }

    default boolean execute() throws TaskException {
        return attempt();
    }

    default boolean attempt() throws TaskException {
        return call();
    }

    default boolean call() throws TaskException {
        return runUntilTrue();
    }

    default boolean runUntilTrue() throws TaskException {
        return check();
    }

    default boolean check() throws TaskException {
        return isSatisfied();
    }

    default boolean isSatisfied() throws TaskException {
        return evaluate();
    }

    default boolean evaluate() throws TaskException {
        return perform();
    }

    /** The end of the chain: a task that overrides none of the names is done at once. */
    default boolean perform() throws TaskException {
        return true;
    }
}
