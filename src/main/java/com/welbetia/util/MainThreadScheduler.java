package com.welbetia.util;

import java.util.concurrent.Executor;

/**
 * Runs work on one thread (the main thread, usually), now or later.
 */
public interface MainThreadScheduler extends Executor {
    void post(Runnable runnable);

    void postDelayed(Runnable runnable, long delayMillis);

    /** Drops the posted runs of runnable that haven't run yet. */
    void cancel(Runnable runnable);
}
