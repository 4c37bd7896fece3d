/*
 * Base Handler that keeps its activity only through a WeakReference and passes each message,
 * together with that activity, to the subclass's onActivityMessage.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakActivityHandler extends Handler {
    private WeakReference<Activity> activityRef;

    public abstract void onActivityMessage(Message message, Activity activity);

    /**
     * The no-argument Handler constructor binds this handler to the looper of the thread that
     * creates it, and messages are delivered on that thread.
     */
    public WeakActivityHandler(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    // Messages are dropped once the activity has been garbage collected.
    @Override
    public final void handleMessage(Message msg) {
        Activity activity = this.activityRef.get();
        if (activity != null) {
            onActivityMessage(msg, activity);
        }
    }
}
