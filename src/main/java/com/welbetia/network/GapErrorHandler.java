/*
 * Handles a gap timer error like the elapsed case: it reports the time in app, clears the session
 * start, then runs the error callback.
 */
package com.welbetia.network;

import com.zennonix.app.AppLogger;

final class GapErrorHandler<T> implements io.reactivex.functions.Consumer {
    final TimeInAppTracker tracker;

    GapErrorHandler(TimeInAppTracker timeInAppTracker) {
        this.tracker = timeInAppTracker;
    }

    @Override
    public final void accept(Object it) throws Exception {
        AppLogger.logDebug("Tracking time in app on error when check gap");
        TimeInAppTracker.sendTimeInApp(this.tracker);
        TimeInAppTracker.resetTimeInApp(this.tracker);
        this.tracker.onGapError.run();
    }
}
