/*
 * Hooks into Android activity lifecycle events for the whole application. Each time an activity is
 * created, it installs a process-wide crash handler bound to that activity and reapplies theme and
 * launcher setup. Resuming and pausing the login screen start and stop a login-time metric, so the
 * timer covers only the span that screen is in the foreground. The callbacks take effect only
 * after they are registered with an Application.
 */
package com.welbetia.network;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zennonix.app.Alaska;
import com.garrobex.ids.LoginActivity;

import id.delta.utils.error.ExceptionHandler;
import id.delta.utils.launcher.Launcher;
import id.delta.utils.theme.Themes;

public final class AppLifecycleHook {

    public Application application;

    public AppLifecycleHook(Application application) {
        this.application = application;
    }

    public Application.ActivityLifecycleCallbacks callbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    // The default handler is process-wide, so each newly created activity replaces
                    // the handler set by the previous one.
                    Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(activity));
                    Themes.setKonfigurasi(activity);
                    Launcher.setLauncher();
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // This is an exact class match, so a subclass of LoginActivity does not start
                    // the timer.
                    if (LoginActivity.class.equals(activity.getClass())) {
                        Alaska.getEventTracker().startTimer(ConfigEntries.Metric.TimeInLogin);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // This uses the same exact-class test as onActivityResumed, so the stop pairs
                    // with the start made on resume.
                    if (LoginActivity.class.equals(activity.getClass())) {
                        Alaska.getEventTracker().stopTimer(ConfigEntries.Metric.TimeInLogin);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            };
}
