/*
 * Logs each activity lifecycle event with the activity class, adds free and total memory at create
 * and destroy, and detects when the app returns to the foreground. Each pause stamps
 * lastResumeTime, and the next resume measures the gap from that stamp. A quick hand-over between
 * two of the app's activities therefore does not count. A gap above 500 ms sends a Visible
 * app-state request through the main model.
 */
package com.welbetia.bali.ui.main;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.model.datastore.AppRequestFactory;
import com.welbetia.model.protocol.requests.AppState;
import com.welbetia.ui.activities.MainActivity;

/**
 * Callbacks for handling application life cycle event
 */
public final class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Milliseconds of the latest pause or resume. It is zero until the first event, so the first
     * resume always counts as a return to the foreground.
     */
    private long lastResumeTime;

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppLogger.logFreeMemory(activity.getClass(), "  onActivityCreated");
        AppLogger.logTotalMemory(activity.getClass(), "  onActivityCreated");
        AppLogger.logLifecycle("onCreate", activity.getClass());

    }

    @Override
    public final void onActivityStarted(Activity activity) {
        AppLogger.logLifecycle("onStart", activity.getClass());
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        AppLogger.logLifecycle("onResume", activity.getClass());
        // Example: paused at 10000 and resumed at 10300 gives a gap of 300, which is not a return;
        // resumed at 11000 gives 1000, which is. A zero or negative gap, as when the clock moved
        // back, also counts as a return.
        long now = System.currentTimeMillis();
        // A resume more than 500 ms after the last pause means the app came back to the foreground
        if (now - lastResumeTime > 500 || now - lastResumeTime <= 0) {
            AppLogger.logDebug("ApplicationLifecycleHandler: App went to foreground. onResume");
            if (activity instanceof MainActivity) {
                // Set only when the activity coming back to the front is MainActivity itself.
                Alaska.getInstance().notificationSplashShown = true;
            }
            Alaska.getMainModel().send(AppRequestFactory.create(AppState.Phase.Visible));
        }
        // Stamped on every resume as well, so a second resume within 500 ms with no pause in
        // between does not send Visible again.
        lastResumeTime = now;
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        AppLogger.logLifecycle("onPause", activity.getClass());
        // The stamp that the next onActivityResumed measures its gap from.
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        AppLogger.logLifecycle("onStop", activity.getClass());
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        AppLogger.logLifecycle("onSaveInstanceState", activity.getClass());
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        AppLogger.logFreeMemory(activity.getClass(), "  onActivityDestroyed");
        AppLogger.logTotalMemory(activity.getClass(), "  onActivityDestroyed");
        AppLogger.logLifecycle("onDestroy", activity.getClass());
    }

}
