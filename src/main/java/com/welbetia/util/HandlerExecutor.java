/*
 * Runs runnables on one Handler's thread: execute and post queue them now, postDelayed after
 * delayMillis, and cancel drops pending ones. getInstance shares one instance bound to the main
 * looper.
 */
package com.welbetia.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A {@link MainThreadScheduler} that posts to a {@link Handler}.
 */
public class HandlerExecutor implements MainThreadScheduler {

    /**
     * Built lazily on the first getInstance call; synchronized keeps two threads from building
     * two.
     */
    private static HandlerExecutor mainThread;

    private final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    /** The scheduler of the main thread. */
    public static synchronized HandlerExecutor getInstance() {
        if (mainThread == null) {
            mainThread = new HandlerExecutor(new Handler(Looper.getMainLooper()));
        }
        return mainThread;
    }

    @Override
    public void execute(Runnable runnable) {
        post(runnable);
    }

    @Override
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    @Override
    public void cancel(Runnable runnable) {
        // Removes only queued posts of this same Runnable object; one already running keeps
        // running.
        handler.removeCallbacks(runnable);
    }
}
