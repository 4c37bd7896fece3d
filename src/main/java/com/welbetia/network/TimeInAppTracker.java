package com.welbetia.network;

import com.zennonix.app.AppLogger;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.BBMEvent;

import java.util.Collections;
import java.util.Map;

/**
 * Tracks the time the user spends in the app and reports it once no activity
 * came back within the gap time after an activity was paused.
 */
public final class TimeInAppTracker {
    public static final Companion Companion;

    //Name of the reported event
    private static String eventName;

    //Property key of the reported duration in seconds
    private static String durationKey;

    //Receives the time in app event
    private final AnalyticsTracker tracker;

    //This is the time in milliseconds the app waits until it is "sure" the user isn't using the app anymore in which case it actually sends a report
    final long gapMillis;

    //The timer subscription we use to get the time until we've reached the gap
    private io.reactivex.disposables.CompositeDisposable gapTimer;

    final io.reactivex.functions.Action onGapElapsed;

    final io.reactivex.functions.Action onGapError;

    //Timestamp with system time when activity resumed
    private long sessionStartTime;

    /**
     * The field is swapped once isDisposed reports true, so callers must use this getter rather
     * than the field.
     */
    final io.reactivex.disposables.CompositeDisposable getGapTimer() {
        if (gapTimer.isDisposed()) {
            gapTimer = new io.reactivex.disposables.CompositeDisposable();
        }

        return gapTimer;
    }

    //This method takes care of the logic taking place when the app returns from background / becomes visible
    public final void onResumed() {
        //Dispose the gaptimer in case it's running, since the app wasn't probably in background for long
        getGapTimer().dispose();

        //Start a new session if none is running
        if (sessionStartTime < 1) {
            // Wall-clock time. Only the first call while no session is open sets it, so repeated
            // calls keep the session start.
            sessionStartTime = System.currentTimeMillis();
        }
        AppLogger.logDebug("Method time in app on activity resumed");
    }

    private TimeInAppTracker(AnalyticsTracker tracker) {
        this(tracker, DefaultOnSuccess.INSTANCE, DefaultOnFailed.INSTANCE);
    }

    private TimeInAppTracker(AnalyticsTracker bbmTracker, io.reactivex.functions.Action onSuccess, io.reactivex.functions.Action onFailed) {
        tracker = bbmTracker;
        onGapElapsed = onSuccess;
        onGapError = onFailed;

        // A pause followed by no resume within 1000 ms counts as leaving the app.
        gapMillis = 1000L;
        gapTimer = new io.reactivex.disposables.CompositeDisposable();
    }

    public TimeInAppTracker(AnalyticsTracker tracker, byte marker) {
        this(tracker);
    }

    public static final void sendTimeInApp(TimeInAppTracker timeInAppTracker) {
        long timeSpent = 0L;
        // A value below 1 means no session is open, and 0 is reported.
        if (timeInAppTracker.sessionStartTime >= 1) {
            // The report only fires a gap after the last pause, so the gap is subtracted. For
            // example, a start at 0 and a report at 61000 give 60000 ms, sent as 60.
            timeSpent = System.currentTimeMillis() - timeInAppTracker.sessionStartTime - timeInAppTracker.gapMillis;
        }
        AppLogger.logDebug("Tracking total time in app " + timeSpent);
        AnalyticsTracker analyticsTracker = timeInAppTracker.tracker;
        BBMEvent.Builder builder = new BBMEvent.Builder();
        builder.eventName = eventName;
        Map map = Collections.singletonMap(durationKey, timeSpent / 1000L);
        builder.properties = map;
        builder.sendToPlenty = true;
        analyticsTracker.track(builder.build());
    }

    public static final void resetTimeInApp(TimeInAppTracker timeInAppTracker) {
        // Zero marks that no session is open, so the next onResumed starts a new one.
        timeInAppTracker.sessionStartTime = 0;
        AppLogger.logDebug("Reset tracking time in app");
    }

    public static final long getGapMillis(TimeInAppTracker timeInAppTracker) {
        return timeInAppTracker.gapMillis;
    }

    static {
        eventName = "BBM::TimeOnApp";
        durationKey = "duration";
        Companion = new Companion((byte) 0);
        eventName = "BBM::TimeOnApp";
        durationKey = "duration";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
