package com.welbetia.ui.activities;

import android.os.Handler;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppModels;
import com.welbetia.model.Messages.Outgoing;
import com.welbetia.model.Messages.ChannelKind;

/** Sends a request for a target after a delay, with at most one request scheduled at a time */
public final class DelayedRequestScheduler {
    private final AppModels service;
    /** handler posting the delayed request */
    final Handler handler;
    /** whether a request is already scheduled */
    boolean scheduled;
    /** time the last request was sent, or -1 */
    long lastRunTime;
    /** sends the request for the target */
    final Runnable task;
    final String target;
    final int mode;

    public DelayedRequestScheduler(String target, int mode) {
        this.service = Alaska.getAppModels();
        // A Handler built with no arguments uses the looper of the constructing thread, so the
        // request runs on that thread.
        this.handler = new Handler();
        this.scheduled = false;
        this.lastRunTime = -1;
        this.task = new Runnable() {
            @Override
            public void run() {
                // Drops any other queued post of this runnable, so one run sends only one request.
                DelayedRequestScheduler.this.handler.removeCallbacks(DelayedRequestScheduler.this.task);
                // Mode 0 sends a channel refresh through the main model; any other mode sends a
                // BBID refresh.
                if (DelayedRequestScheduler.this.mode == 0) {
                    Alaska.getMainModel().send(new ChannelKind.RefreshRequest(DelayedRequestScheduler.this.target));
                } else {
                    Alaska.getBbidModel().send(new Outgoing.RefreshRequest(DelayedRequestScheduler.this.target));
                }
                // scheduled is cleared only after sending, so the next schedule() call posts
                // again.
                DelayedRequestScheduler.this.lastRunTime = System.currentTimeMillis();
                DelayedRequestScheduler.this.scheduled = false;
            }
        };
        this.mode = mode;
        this.target = target;
    }

    public final void schedule() {
        // Calls made while a request is queued are ignored. The delay is 5000 ms for mode 0 and
        // 10000 ms otherwise.
        if (!this.scheduled) {
            this.scheduled = true;
            this.handler.postDelayed(this.task, this.mode == 0 ? 5000 : 10000);
        }
    }

    /**
     * Cancels any queued request and forgets the last run time.
     */
    public final void reset() {
        this.handler.removeCallbacks(this.task);
        this.scheduled = false;
        this.lastRunTime = -1;
    }

    public final void cancelPending() {
        if (this.scheduled) {
            this.handler.removeCallbacks(this.task);
            this.scheduled = false;
        }
    }
}
