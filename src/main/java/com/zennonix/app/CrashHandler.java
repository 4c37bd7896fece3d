package com.zennonix.app;

/**
 * The process's handler of uncaught exceptions: logs the exception, then hands it to the handler
 * that was in place before, so the process still ends the way the platform ends it.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.errorWithCause(throwable, "Uncaught exception in thread %s", thread.getName());
        if (previous != null && previous != this) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
