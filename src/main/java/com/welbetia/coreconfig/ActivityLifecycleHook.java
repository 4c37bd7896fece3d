package com.welbetia.coreconfig;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.welbetia.ui.activities.MainActivity;

/**
 * Registered only after RemoteConfig initializes successfully, so it only sees lifecycle events
 * from then on.
 */
final class ActivityLifecycleHook implements Application.ActivityLifecycleCallbacks {

    final RemoteConfig remoteConfig;

    ActivityLifecycleHook(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public void onActivityCreated(Activity foreground, Bundle savedInstanceState) {
        // Initialize the remote config client if it has not been initialized yet
        if(!remoteConfig.initialized) {
            remoteConfig.initialize(foreground.getApplication());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityResumed(Activity foreground) {
        // Compares simple names, so any activity class named MainActivity sets the flag.
        if(foreground.getClass().getSimpleName().equals(MainActivity.class.getSimpleName())) {
            remoteConfig.refreshOnResume = true;
        }

        // Once the flag is set, resuming any activity fetches, with the cache expiry honoured.
        if (remoteConfig.refreshOnResume) {

            /*
             * ping the remote config service now that an activity is in the foreground
             *
             * This will determine if the core configuration or bbid configurations are updated
             */
            RemoteConfig.getInstance().fetch(false);
        }
    }

    @Override
    public void onActivityPaused(Activity preferenceActivity) {
        // do nothing
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // do nothing
    }
}
