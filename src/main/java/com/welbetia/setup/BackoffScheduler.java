package com.welbetia.setup;

import android.os.Handler;
import android.os.Looper;

import com.zennonix.app.Alaska;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;

/**
 * Repeats the BBID user property reset with a doubling delay while enabled.
 */
public final class BackoffScheduler {

    boolean scheduled = false;
    private boolean backingOff = false;
    public boolean enabled = false;
    /**
     * Bound to the looper of the constructing thread. Constructing on a thread without a Looper
     * fails.
     */
    private Handler handler = new Handler(Looper.myLooper());
    private long delayMs = 100L;
    private long lastRunMs = 0L;

    /** Runs the retry once the posted delay has passed; task errors are ignored. */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public final void run() {
            scheduled = false;
            try {
                retry();
            } catch (TaskException e) {}
        }
    };


    public final BackgroundTask retryTask = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            retry();
        }
    };


    /** Resets the BBID user properties if enabled and available and the current delay has passed
     *  or nothing is scheduled, doubling the delay on each later run. Resets this scheduler when
     *  the identity state is not available.
     */
    private void retry() throws TaskException {
        if (enabled) {
            if (Alaska.getIdentityState().isAvailable()) {
                long currentTimeMillis = System.currentTimeMillis();
                // Runs when the last delay has passed or nothing is scheduled. The first run
                // always goes ahead.
                if (((lastRunMs + delayMs) < currentTimeMillis) || !scheduled) {
                    if (backingOff) {
                        // Delays run 100, 200, 400 ms and so on. The cap is reached on the 18th
                        // doubling (100 × 2^18 would exceed it), which also keeps the product from
                        // overflowing.
                        delayMs = Math.min(delayMs * 2, 21600000L); // at most six hours
                    } else {
                        delayMs = 100L;
                    }
                    Alaska.getInstance().resetBbidUserProperties();
                    lastRunMs = currentTimeMillis;
                    scheduled = true;
                    handler.postDelayed(retryRunnable, delayMs);
                }
                // Set even when nothing ran, so the next run that goes ahead doubles the delay.
                backingOff = true;
            } else {
                // reset also removes a retryRunnable already posted, so it does not fire.
                reset();
            }
        }
    }


    /** Resets this scheduler to its initial delay. */
    public final void reset() {
        handler.removeCallbacks(retryRunnable);
        backingOff = false;
        delayMs = 100L;
        scheduled = false;
        lastRunMs = 0L;
    }

}
