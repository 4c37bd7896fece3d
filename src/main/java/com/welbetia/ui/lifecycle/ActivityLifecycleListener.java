/*
 * Gives every LifecycleListener callback an empty body, so a subclass overrides only the events it
 * reacts to and all others are dropped. The methods return at once and share no state, so no call
 * order is needed.
 */
package com.welbetia.ui.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A {@link LifecycleListener} that ignores every event; subclasses override the ones they need.
 */
public abstract class ActivityLifecycleListener implements LifecycleListener {

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityReady(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Empty like the rest. A subclass that overrides it must cope with being called more than
     * once, as the interface allows.
     */
    @Override
    public void onDetach(Activity activity) {
    }
}
