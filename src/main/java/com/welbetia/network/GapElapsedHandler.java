/*
 * Runs when the pause gap timer fires: it reports the session's time in app, clears the session
 * start, then calls the tracker's success callback.
 */
package com.welbetia.network;

import com.zennonix.app.AppLogger;

final class GapElapsedHandler<T> implements io.reactivex.functions.Consumer {
    final TimeInAppTracker tracker;

    GapElapsedHandler(TimeInAppTracker timeInAppTracker) {
        this.tracker = timeInAppTracker;
    }

    @Override
    public final void accept(Object it) throws Exception {
        AppLogger.logDebug("Tracking time in app on gap time " + TimeInAppTracker.getGapMillis(this.tracker) + " millisecond is passed");
        TimeInAppTracker.sendTimeInApp(this.tracker);
        // Reset must follow send, because sendTimeInApp reads the session start; a zero start
        // reports zero.
        TimeInAppTracker.resetTimeInApp(this.tracker);
        this.tracker.onGapElapsed.run();
    }
}
