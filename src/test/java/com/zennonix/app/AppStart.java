package com.zennonix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: the program's start as the device runs it. Robolectric has created the manifest's
 * Application (Alaska), which started and bound BbmService; Robolectric runs no service by itself,
 * so this creates BbmService with the start intent Alaska sent, in its mock mode (the in-process
 * core stand-in instead of the native engine), and hands its binder to Alaska's connection. Then
 * the launcher activity starts; screens are started from there with the intents the app sends.
 */
public final class AppStart {
    private AppStart() {
    }

    public static Alaska application() {
        Alaska app = (Alaska) RuntimeEnvironment.getApplication();
        // The user has allowed the phone-state permission that every watched screen asks for when it
        // resumes; otherwise its request would come first among the activities a screen starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        if (!Alaska.isServiceReady()) {
            // Robolectric answers Alaska's bindService with a null binder unless a service was
            // named before the bind; Android never does. That answer reaches Alaska's "different
            // process" branch, which can't print a null binder; it changes no state.
            try {
                ShadowLooper.idleMainLooper();
            } catch (NullPointerException robolectricNullBinding) {
                ShadowLooper.idleMainLooper();
            }
            Intent start = shadowOf(app).getNextStartedService();
            if (start == null) {
                start = new Intent(app, BbmService.class);
            }
            start.putExtra("com.welbetia.BBMService.mock_service", true);
            Alaska.mockService = true;
            BbmService service = Robolectric.buildService(BbmService.class, start).create().startCommand(0, 1).get();
            IBinder binder = service.onBind(start);
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                connection.onServiceConnected(new ComponentName(app, BbmService.class), binder);
            }
            ShadowLooper.idleMainLooper();
        }
        return app;
    }

    /** Starts the launcher activity, as the home screen does. */
    public static Activity launcher() {
        Alaska app = application();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen that this intent names, the way the app's own startActivity reaches it. */
    public static <T extends Activity> ActivityController<T> screen(Class<T> type, Intent intent) {
        application();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The activity that the given one asked to start last, started as the system would. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started from " + from.getClass().getName());
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return screen(type, intent).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper and the core stand-in's thread run until the condition holds. */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
