package com.welbetia.ui.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hears the lifecycle of the activity it was added to.
 */
public interface LifecycleListener {

    void onActivityCreated(Activity activity);

    /** After onActivityCreated, once the activity is set up. */
    void onActivityReady(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);

    void onSaveInstanceState(Activity activity, Bundle outState);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /** The activity is finishing or destroyed; may be heard more than once. */
    void onDetach(Activity activity);
}
