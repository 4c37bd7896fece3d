package com.welbetia.network;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.reactivex.Observable;

import com.zennonix.app.AppLogger;

import java.util.concurrent.TimeUnit;

/**
 * Feeds the activity lifecycle into the time in app tracking.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    final TimeInAppTracker tracker; //An instance of the controlling object

    public ActivityLifecycleTracker(TimeInAppTracker tracker) {
        this.tracker = tracker;
    }

    //Use paused to start the gap-timer; the time in app is reported once it elapses
    @Override
    public void onActivityPaused(Activity activity) {
        TimeInAppTracker timeInAppTracker = tracker;
        // Each pause starts a gap timer. A create, start or resume within gapMillis calls
        // onResumed, which disposes it, so moving between activities within a second keeps one
        // session.
        timeInAppTracker.getGapTimer().add(Observable.timer(timeInAppTracker.gapMillis, TimeUnit.MILLISECONDS).doOnNext(GapCheckLogger.INSTANCE).subscribe(new GapElapsedHandler(timeInAppTracker), new GapErrorHandler(timeInAppTracker)));
        AppLogger.logDebug("Method time in app on activity paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Start also counts as a resume. Either one disposes a pending gap timer and opens a
        // session if none is running.
        tracker.onResumed();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.onResumed();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        tracker.onResumed();
    }
}
