package com.welbetia.ui;

import android.app.Activity;

import com.zennonix.app.R;
import com.welbetia.ui.lifecycle.ActivityLifecycleListener;

/**
 * Plays the screen's window transitions: the create pair when the activity is created (the new
 * screen slides in from the end, the old one out to the start) and the finish pair when it
 * finishes (the reverse). Callers may replace any of the four animations before onCreate.
 */
public class ActivityPlugin extends ActivityLifecycleListener {

    public int enterCreateAnim = R.anim.slide_in_from_end;
    public int exitCreateAnim = R.anim.slide_out_to_start;
    public int enterFinishAnim = R.anim.slide_in_from_start;
    public int exitFinishAnim = R.anim.slide_out_to_end;

    @Override
    public void onActivityCreated(Activity activity) {
        activity.overridePendingTransition(enterCreateAnim, exitCreateAnim);
    }

    @Override
    public void onDetach(Activity activity) {
        if (activity.isFinishing()) {
            activity.overridePendingTransition(enterFinishAnim, exitFinishAnim);
        }
    }
}
