/*
 * Relays an activity's lifecycle callbacks to a list of LifecycleListeners and records the latest
 * step in currentState. Each onX method first records the step and then tells the listeners,
 * iterating a snapshot of the list. currentState.notifyListener replays the recorded step to a
 * single listener, so one that joins after onCreate can catch up. The helper calls nothing by
 * itself: the activity's own callbacks must call the matching onX method.
 */
package com.welbetia.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welbetia.ui.lifecycle.LifecycleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes an activity's lifecycle calls on to its listeners, and remembers how far the activity
 * got so that a listener added late can be told.
 */
public final class StartupLifecycleHelper {

    /**
     * The list is public and mutable. addListener prevents duplicates, but direct additions to the
     * list bypass that check.
     */
    public final List<LifecycleListener> listeners = new ArrayList<>();
    public final State currentState = new State();

    /**
     * The last lifecycle step the activity reached.
     */
    public static final class State {
        static final int NONE = 0;
        static final int CREATED = 1;
        static final int STARTED = 2;
        static final int RESUMED = 3;
        static final int PAUSED = 4;
        static final int STOPPED = 5;
        static final int DESTROYED = 6;

        Activity activity;
        /**
         * The step moves only through moveTo. It stays DESTROYED after onDestroy even though
         * activity is cleared then.
         */
        int step = NONE;

        /**
         * Tells the listener the steps that led to the current one: created (and ready), started,
         * resumed, then paused or stopped where the activity is now. Nothing before onCreate or
         * after onDestroy.
         */
        public void notifyListener(LifecycleListener listener) {
            // No activity, or a step outside the live range, means there is nothing to replay.
            if (activity == null || step == NONE || step == DESTROYED) {
                return;
            }
            listener.onActivityCreated(activity);
            listener.onActivityReady(activity);
            if (step == CREATED) {
                return;
            }
            listener.onActivityStarted(activity);
            // A stopped activity is replayed as created, ready, started, stopped, without resumed
            // or paused, because stopping follows a pause that leaves no trace here.
            if (step == STARTED || step == STOPPED) {
                if (step == STOPPED) {
                    listener.onActivityStopped(activity);
                }
                return;
            }
            // From here the step is RESUMED or PAUSED. For example, PAUSED replays created, ready,
            // started, resumed, paused.
            listener.onActivityResumed(activity);
            if (step == PAUSED) {
                listener.onActivityPaused(activity);
            }
        }
    }

    public void addListener(LifecycleListener listener) {
        // Duplicates are judged by equals, so re-adding a listener does not make it hear each call
        // twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LifecycleListener listener) {
        listeners.remove(listener);
    }

    /** A copy, so listeners may add or remove listeners while they are told. */
    private List<LifecycleListener> snapshot() {
        // A listener added during a loop is not told in that round, and one removed during it is
        // still told.
        return new ArrayList<>(listeners);
    }

    private void moveTo(Activity activity, int step) {
        currentState.activity = activity;
        currentState.step = step;
    }

    public void onCreate(Activity activity) {
        // The step is recorded before listeners run, so a listener that replays currentState
        // during its callback sees the new step.
        moveTo(activity, State.CREATED);
        for (LifecycleListener listener : snapshot()) {
            listener.onActivityCreated(activity);
        }
        // Two separate loops ensure every listener hears created before any listener hears ready.
        for (LifecycleListener listener : snapshot()) {
            listener.onActivityReady(activity);
        }
    }

    public void onStart(Activity activity) {
        moveTo(activity, State.STARTED);
        for (LifecycleListener listener : snapshot()) {
            listener.onActivityStarted(activity);
        }
    }

    public void onResume(Activity activity) {
        moveTo(activity, State.RESUMED);
        for (LifecycleListener listener : snapshot()) {
            listener.onActivityResumed(activity);
        }
    }

    public void onPause(Activity activity) {
        moveTo(activity, State.PAUSED);
        for (LifecycleListener listener : snapshot()) {
            listener.onActivityPaused(activity);
        }
    }

    public void onStop(Activity activity) {
        moveTo(activity, State.STOPPED);
        for (LifecycleListener listener : snapshot()) {
            listener.onActivityStopped(activity);
        }
    }

    public void onDestroy(Activity activity) {
        moveTo(activity, State.DESTROYED);
        for (LifecycleListener listener : snapshot()) {
            listener.onActivityDestroyed(activity);
        }
        // onDetach comes only after all listeners have heard destroyed.
        for (LifecycleListener listener : snapshot()) {
            listener.onDetach(activity);
        }
        // The activity reference is cleared last, so listeners can still read it while they are
        // notified, and notifyListener replays nothing afterwards.
        currentState.activity = null;
    }

    public void onFinish(Activity activity) {
        // Finishing only detaches listeners and leaves the recorded step unchanged.
        for (LifecycleListener listener : snapshot()) {
            listener.onDetach(activity);
        }
    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        // Restore, save and result calls are forwarded as they come and never recorded in
        // currentState, so notifyListener never replays them.
        for (LifecycleListener listener : snapshot()) {
            listener.onRestoreInstanceState(activity, savedInstanceState);
        }
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        for (LifecycleListener listener : snapshot()) {
            listener.onSaveInstanceState(activity, outState);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (LifecycleListener listener : snapshot()) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
