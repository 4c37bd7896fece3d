package com.welbetia.di;

import android.os.Handler;
import android.os.Looper;

import com.welbetia.util.HandlerExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's two executors: background work on a shared pool, UI work on the main looper.
 */
public final class ThreadingModule {

    public final ExecutorService provideIoExecutor() {
        return Executors.newCachedThreadPool();
    }

    public final Executor provideMainExecutor() {
        return new HandlerExecutor(new Handler(Looper.getMainLooper()));
    }
}
