/*
 * On each resume, unless a setup launch is still pending, a background monitor asks the
 * application whether setup is blocking. If it is, the monitor launches the activity for the setup
 * manager's active screen under request code 4093 and sets waitingToOpen, which is kept across
 * recreation through the saved instance state. When that activity reports back, any result other
 * than 202 finishes the host activity, and 202 restarts the monitor. A notification splash flag is
 * cleared only once the setup screen is the main UI and the monitor has run since the resume.
 */
package com.welbetia.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.BaseApplication;
import com.zennonix.app.R;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.ui.lifecycle.ActivityLifecycleListener;
import com.welbetia.util.ObservableValue;
import com.google.common.base.Optional;

/**
 * Opens the setup flow from an activity when the application asks for it.
 */
public final class SetupActivityLifeCycleListener extends ActivityLifecycleListener {
    /**
     * Both fields are static but not final; CHECK_SETUP_ACTION copies the value when the class is
     * initialized, so reassigning one later does not change the other.
     */
    public static String CHECK_IF_SETUP_IS_REQUIRED = "com.welbetia.check_if_setup_is_required";

    /**
     * The same intent extra, under the name the base activity reads it by: false keeps an
     * activity from checking for setup.
     */
    public static String CHECK_SETUP_ACTION = CHECK_IF_SETUP_IS_REQUIRED;

    /**
     * Set when the monitor launches setup and cleared when the 4093 result arrives; while it is
     * set, a resume does not start the monitor again.
     */
    private boolean waitingToOpen = false;

    /**
     * True once the monitor has run since the last resume.
     */
    private ObservableValue<Boolean> mainUiReady = new ObservableValue<>(false);

    /**
     * The activity field is read when run executes, so the monitor uses whichever activity
     * onActivityCreated stored most recently.
     */
    private final BackgroundTask monitor = new BackgroundTask((byte) 0) {
            @Override
            protected final void run() {
                BaseApplication applicationState = ((BaseApplication) activity.getApplication());
                AppLogger.logDebug("SALCL monitor running");

                // When this is false, no launch happens and only mainUiReady is set.
                boolean shouldOpenSetupActivity = applicationState.isSetupBlocking();
                if (shouldOpenSetupActivity) {
                    // buildLaunchIntent returns absent for a state that has no activity class,
                    // such as STATE_MAIN_UI; nothing is launched then.
                    Optional<Intent> intent = SetupBaseActivity.buildLaunchIntent(activity, Alaska.getInstance().getSetupManager().getActiveScreen().screen);
                    AppLogger.logDebug("SALCL shouldOpenSetupActivity");
                    if (intent.isPresent()) {
                        Intent i = intent.get();
                        AppLogger.logLifecycle("SALCL Triggering setup from SetupActivityLifeCycleListener", getClass());
                        // The flag is set before the launch so that a resume which arrives before
                        // the result does not start a second launch.
                        waitingToOpen = true;
                        // 4093 must match the request code that onActivityResult checks.
                        activity.startActivityForResult(i, 4093);
                        activity.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                    }
                }
                // This runs whether or not a launch happened, which is what lets the splash task
                // in onActivityResumed succeed.
                mainUiReady.set(true);
            }
    };

    /**
     * The activity this listener currently works with.
     */
    private Activity activity;

    /**
     * Creates an instance for the supplied Activity.
     *
     * @param activity    the Activity this listener is registered for
     */
    public SetupActivityLifeCycleListener(Activity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final void onActivityCreated(Activity a) {
        // Remember the newest Activity for the monitor
        activity = a;
    }

    @Override
    public final void onActivityPaused(Activity a) {
        // The monitor runs only between a resume and a pause; onActivityResumed starts it again.
        monitor.stop();
    }

    @Override
    public final void onActivityResumed(Activity a) {
        // Cleared first so that the splash task waits for a monitor run that belongs to this
        // resume.
        mainUiReady.set(false);
        AppLogger.logDebug("SALCL onActivityResumed");
        if (!waitingToOpen) {
            AppLogger.logDebug("SALCL activating monitor");
            monitor.start();
        }

        if (Alaska.getInstance().notificationSplashShown) {
            TaskRunner.run(new Task2() {
                @Override
                public final boolean run() throws TaskException {
                    SetupManager setupManager = Alaska.getInstance().getSetupManager();
                    // The null checks come first because && short-circuits; screenStateValue.get()
                    // is read again for each test, so its value can change between the checks.
                    if (setupManager != null &&
                            setupManager.screenStateValue.get() != null &&
                               setupManager.screenStateValue.get().screen.equals(SetupState.STATE_MAIN_UI) &&
                            mainUiReady.get()) {
                        Alaska.getInstance().notificationSplashShown = false;
                        // The task returns true and clears the flag only when all four conditions
                        // hold; otherwise it returns false and the flag stays set.
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public final void onRestoreInstanceState(Activity a, Bundle outState) {
        super.onRestoreInstanceState(a,outState);
        AppLogger.logDebug("SALCL onRestoreInstanceState");
        // Defaults to false when the key is missing; the key must match the one written in
        // onSaveInstanceState.
        waitingToOpen = outState.getBoolean("SetupActivityLifeCycleListenerWaitingToOpen", false);
    }

    @Override
    public final void onSaveInstanceState(Activity a, Bundle outState) {
        super.onSaveInstanceState(a,outState);
        AppLogger.logDebug("SALCL onSaveInstanceState");
        outState.putBoolean("SetupActivityLifeCycleListenerWaitingToOpen", waitingToOpen);
    }

    @Override
    public final void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
        AppLogger.logDebug("SALCL onActivityResult");

        // Only the launch made by the monitor uses 4093; results for other request codes are
        // ignored.
        if (requestCode == 4093) {
            AppLogger.logDebug("SALCL REQUEST_CODE_NEXT_ACTIVITY");
            waitingToOpen = false;

            // For example, 100 from finishWithCancel, or any code other than 202, finishes the
            // host activity, while 202 from finishWithSuccess goes to the else branch.
            if (resultCode != 202) {
                AppLogger.logDebug("SALCL RESULT_SUCCESS");
                AppLogger.logLifecycle("Exiting activity, triggered by setup", getClass());

                a.finish();
                a.overridePendingTransition(0,0);
            } else {
                AppLogger.logDebug("SALCL failure case");
                AppLogger.logLifecycle("Returning to lifecycle listener from setup", getClass());
                // The monitor checks isSetupBlocking again and launches setup once more if it
                // still blocks.
                monitor.start();
            }
        }
    }
}
