package com.welbetia.util;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The executors background work runs on: the shared pool of {@link AsyncTask}s.
 */
public final class ThreadPools {

    public static final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    public static final Executor EXECUTOR = executor;
    public static final Executor BACKGROUND_EXECUTOR = executor;
    public static final Executor backgroundExecutor = executor;
    /** Pictures decode one at a time, so a long list doesn't take all the pool. */
    public static final Executor imageExecutor = AsyncTask.SERIAL_EXECUTOR;

    private ThreadPools() {
    }
}
