/*
 * Each time a screen resumes, the plugin registers one call listener with CallManager and keeps
 * that activity; on pause it removes the listener and drops the activity. When the call manager
 * requests the in-call screen, the listener starts InCallActivity from the kept activity. It
 * passes the active call's URI as the "user_uri" extra that the screen reads.
 */
package com.welbetia.ui.voice;

import android.app.Activity;
import android.content.Intent;

import com.welbetia.call.CallManager;
import com.welbetia.ui.lifecycle.ActivityLifecycleListener;
import com.welbetia.ui.voice.activities.InCallActivity;

/**
 * Added to a screen so that, while it is in front, a call that asks for the in-call screen gets it
 * from there.
 */
public class VoicePlugin extends ActivityLifecycleListener {

    private Activity activity;

    private final CallManager.CallStateListener callStateListener = new CallManager.CallStateListener() {
        @Override
        public void onInCallRequested() {
            // The field is null between a pause and the next resume, so a request arriving then
            // starts nothing.
            if (activity != null) {
                Intent intent = new Intent(activity, InCallActivity.class);
                intent.putExtra("user_uri", CallManager.getInstance(activity).getActiveCallUri());
                activity.startActivity(intent);
            }
        }
    };

    @Override
    public void onActivityResumed(Activity activity) {
        this.activity = activity;
        CallManager.getInstance(activity).addListener(callStateListener);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The same listener instance is removed that onActivityResumed added.
        CallManager.getInstance(activity).removeListener(callStateListener);
        this.activity = null;
    }
}
