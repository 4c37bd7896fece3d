package com.welbetia.async;

/**
 * Thrown by the body of a task, monitor or loader when what it reads can't be had (yet): the
 * runner keeps watching what was read so far and runs the body again once that changes.
 */
public class TaskException extends RuntimeException {

    public TaskException() {
        super();
    }

    public TaskException(String message) {
        super(message);
    }

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }

    public TaskException(Throwable cause) {
        super(cause);
    }
}
