/*
 * Checks how StartupLifecycleHelper tells ActivityLifecycleListeners of an activity's steps: a
 * listener joining late can be given every step so far through currentState, one added twice is
 * told once, and removal, onFinish and onDestroy limit what is heard. onCreate is heard as both
 * created and ready.
 */
package com.welbetia.util;

import android.app.Activity;

import com.welbetia.ui.lifecycle.ActivityLifecycleListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StartupLifecycleHelperTest {
    private final List<String> events = new ArrayList<>();

    /**
     * Logs each callback's name in order into events, which both tests compare as a whole list.
     */
    private final ActivityLifecycleListener recorder = new ActivityLifecycleListener() {
        @Override
        public void onActivityCreated(Activity activity) {
            events.add("created");
        }

        @Override
        public void onActivityReady(Activity activity) {
            events.add("ready");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            events.add("started");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            events.add("resumed");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            events.add("paused");
        }

        @Override
        public void onDetach(Activity activity) {
            events.add("detach");
        }
    };

    @Test
    public void aLateListenerHearsTheStepsSoFar() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        StartupLifecycleHelper helper = new StartupLifecycleHelper();
        helper.onCreate(activity);
        helper.onStart(activity);
        helper.onResume(activity);
        helper.onPause(activity);

        helper.addListener(recorder);
        // The listener, added only after pause, hears created, ready, started, resumed and paused
        // once each after this replay.
        helper.currentState.notifyListener(recorder);
        assertEquals(Arrays.asList("created", "ready", "started", "resumed", "paused"), events);
    }

    @Test
    public void listenersAreToldOnceAndDetachOnFinish() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        StartupLifecycleHelper helper = new StartupLifecycleHelper();
        helper.addListener(recorder);
        // Adding the same listener twice still yields one created and one ready.
        helper.addListener(recorder);
        helper.onCreate(activity);
        helper.onFinish(activity);
        // Removed after detach, the listener hears nothing of the later onResume.
        helper.removeListener(recorder);
        helper.onResume(activity);
        assertEquals(Arrays.asList("created", "ready", "detach"), events);

        events.clear();
        helper.onDestroy(activity);
        // Once destroyed, replaying the state to the listener gives no events at all.
        helper.currentState.notifyListener(recorder);
        assertEquals(0, events.size());
    }
}
