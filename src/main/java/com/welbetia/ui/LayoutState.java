package com.welbetia.ui;

import android.app.Activity;

import com.welbetia.ui.lifecycle.ActivityLifecycleListener;

/**
 * The window transitions of an activity: the enter animation is played when the activity first
 * starts, the exit animation when it finishes. NONE leaves the system's transition.
 */
public final class LayoutState extends ActivityLifecycleListener {

    public enum Mode {
        NONE,
        DEFAULT
    }

    public Mode enterAnimation = Mode.NONE;
    public Mode exitAnimation = Mode.NONE;
    private boolean entered;

    @Override
    public void onActivityStarted(Activity activity) {
        if (!entered) {
            entered = true;
            if (enterAnimation == Mode.DEFAULT) {
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    @Override
    public void onDetach(Activity activity) {
        if (exitAnimation == Mode.DEFAULT && activity.isFinishing()) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
