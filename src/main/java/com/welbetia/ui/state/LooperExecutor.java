package com.welbetia.ui.state;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Executor class that allows to run [Store] in a separate [HandlerThread]
 * so it won't block Android's UI/main thread.
 */
public final class LooperExecutor implements Executor {

    private LooperThread looperThread;

    /**
     * synchronized so concurrent callers start only one thread. Later calls do nothing.
     */
    public synchronized void start() {
        if (looperThread == null) {
            looperThread = new LooperThread("");
            looperThread.start();
        }
    }

    // Runnables are ignored until start() has been called
    @Override
    public void execute(Runnable command) {
        // Commands given before start() are dropped, not queued.
        if (looperThread != null) {
            looperThread.post(command);
        }
    }

    private final class LooperThread extends HandlerThread {
        private Handler handler;
        // Runnables posted before the looper is prepared
        private LinkedBlockingDeque<Runnable> pending = new LinkedBlockingDeque<>();

        LooperThread(String name) {
            super(name);
        }

        @Override
        protected synchronized void onLooperPrepared() {
            super.onLooperPrepared();
            handler = new Handler(getLooper());
            // Flushes commands that arrived before the handler existed. handler is set by now, so
            // post hands them straight to it in arrival order.
            while (!pending.isEmpty()) {
                post(pending.pop());
            }
        }

        /**
         * Until onLooperPrepared runs on the new thread, handler is null and commands wait in
         * pending.
         */
        synchronized void post(Runnable runnable) {
            if (handler != null) {
                handler.post(runnable);
            } else {
                pending.offer(runnable);
            }
        }
    }
}
