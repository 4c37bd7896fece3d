package com.zennonix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrobex.ids.IDS;
import com.garrobex.ids.standin.SignInServerStandIn;
import com.welbetia.setup.WhatsNewActivity;
import com.welbetia.ui.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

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
        signInServer(app);
        // The user has allowed the phone-state permission that every watched screen asks for when it
        // resumes; otherwise its request would come first among the activities a screen starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // A tap on a view bound by ButterKnife turns off every such tap until the runnable it posts
        // to the main thread runs. Robolectric drops the main thread's messages when a test ends
        // but keeps the classes' statics, so a test ending on such a tap left the next tests' taps
        // ignored; their main thread would have run it.
        try {
            java.lang.reflect.Field taps = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
            taps.setAccessible(true);
            taps.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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

    /**
     * Serves the sign-in server stand-in on this machine at the address the app is set to (the
     * host's part), and points the sign-in library at the port it got.
     */
    public static String signInServer(Context app) {
        String base = SignInServerStandIn.start(Uri.parse(app.getString(R.string.signin_ids_base_url))).toString();
        IDS.refreshBaseUri(base);
        return base;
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

    /** Chooses the action (a menu item's id) on the selection bar: one of its buttons or in its overflow menu. */
    public static void tapAction(Activity screen, int action) {
        android.view.ViewGroup bar = (android.view.ViewGroup) screen.findViewById(com.zennonix.app.R.id.action_mode_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.support.v7.widget.ActionMenuView && bar.isShown()) {
                ((android.support.v7.widget.ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(action, 0);
            }
        }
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

    /**
     * Lets looper time pass (and the other threads run) until the condition holds, for up to 30 s
     * of looper time; then, without moving the clock, waits up to 20 s more for the other threads
     * (the core stand-in's and the sign-in library's) on a loaded machine.
     */
    private static void passTimeUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2300 && !condition.call(); i++) {
            if (i < 300) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            } else {
                ShadowLooper.idleMainLooper();
            }
            Thread.sleep(10);
        }
    }

    /** The screen that this one goes on to when it is ready, started as the system would. */
    public static Activity following(Activity from) throws Exception {
        passTimeUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /**
     * Types a name and a password into the sign-in screen that this setup screen opens, and sends
     * them as its page does (the page isn't drawn here: its form goes to the sign-in server and the
     * screen follows where the server sends it); the screen's result goes back to the setup screen.
     * Returns the sign-in screen.
     */
    public static Activity signIn(Activity setup, String name, String password) throws Exception {
        Activity login = next(setup);
        String redirect = loginForm(login, name, password);
        ViewGroup screen = (ViewGroup) login.findViewById(99);
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof WebView) {
                WebView page = (WebView) screen.getChildAt(i);
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
            }
        }
        ShadowLooper.idleMainLooper();
        shadowOf(setup).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return login;
    }

    /** The sign-in page's form, posted as the page posts it; returns where the server redirects. */
    public static String loginForm(Context context, String name, String password) throws Exception {
        HttpURLConnection form = (HttpURLConnection) new URL(signInServer(context) + "/login").openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write(("redirect_uri=" + URLEncoder.encode(context.getString(R.string.signin_ids_redirect_uri), "UTF-8")
                    + "&username=" + URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
        }
        return form.getHeaderField("Location");
    }

    /**
     * A new user's first start up to the main screen, through the screens the app shows: the
     * splash (the user allows what it and the sign-in ask for), the sign-in screen with a new name
     * and a password, the setup screens (the loading screen; the contact access prompt, answered
     * Not now) up to What's New (Continue), whose result takes the splash to the main screen.
     */
    public static MainActivity mainScreen() throws Exception {
        shadowOf(application()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.RECEIVE_SMS);
        Activity splash = launcher();
        Activity setup = following(splash);
        signIn(setup, "user" + System.nanoTime(), "secret");
        Activity whatsNew = following(setup);
        while (!(whatsNew instanceof WhatsNewActivity)) {
            Activity shown = whatsNew;
            passTimeUntil(() -> prompt(shown) != null || shadowOf(shown).peekNextStartedActivity() != null);
            if (prompt(shown) != null) {
                prompt(shown).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                ShadowLooper.idleMainLooper();
            } else {
                whatsNew = next(whatsNew);
            }
        }
        whatsNew.findViewById(R.id.first_launch_after_upgrade_continue_button).performClick();
        shadowOf(splash).receiveResult(setup.getIntent(), shadowOf(whatsNew).getResultCode(), null);
        return (MainActivity) next(splash);
    }

    /**
     * The contact access prompt while it shows over this screen (its own or the loading screen).
     * Not the latest dialog: Robolectric never pauses the screens of earlier tests, so a loading
     * screen left by one still watches setup and may show its own prompt over the new user's.
     */
    private static AlertDialog prompt(Activity screen) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            while (context instanceof ContextWrapper && context != screen) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == screen && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Lets the main looper and the core stand-in's thread run until the condition holds. */
    /**
     * Starts a service as the system does: its create and its start command are both delivered
     * before the main thread runs anything the create posted (ServiceController's create would
     * run those first).
     */
    public static <T extends android.app.Service> org.robolectric.android.controller.ServiceController<T> startService(Class<T> type, Intent intent) {
        org.robolectric.android.controller.ServiceController<T> service = Robolectric.buildService(type, intent);
        service.get().onCreate();
        service.get().onStartCommand(intent, 0, 1);
        return service;
    }

    /**
     * Lays the grid out on a 480x800 screen and waits until it shows a row whose view of this id
     * reads each name; answers each name's position in the grid.
     */
    public static java.util.Map<String, Integer> gridRows(android.widget.GridView grid, int nameId, java.util.Collection<String> names) throws Exception {
        java.util.Map<String, Integer> rows = new java.util.HashMap<>();
        await(() -> {
            grid.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 800);
            for (int i = 0; i < grid.getChildCount(); i++) {
                android.widget.TextView name = (android.widget.TextView) grid.getChildAt(i).findViewById(nameId);
                if (name != null) {
                    rows.put(name.getText().toString(), grid.getFirstVisiblePosition() + i);
                }
            }
            return rows.keySet().containsAll(names);
        });
        return rows;
    }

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
