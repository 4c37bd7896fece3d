/*
 * Keeps one self-reposting Runnable on the main looper's Handler; the running flag, set by start
 * and stop and read by loop, decides whether the chain continues.
 */
package com.welbetia.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread again and again, every interval, from start() until stop().
 */
public class RepeatingTask {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final long intervalMillis;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                action.run();
                // Reposting after the action makes each gap the interval plus the action's own run
                // time.
                handler.postDelayed(this, intervalMillis);
            }
        }
    };

    public RepeatingTask(Runnable action, long intervalMillis) {
        this.action = action;
        this.intervalMillis = intervalMillis;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
