/*
 * Base class for the app's activities. Each lifecycle callback is forwarded to a
 * StartupLifecycleHelper, whose listeners receive the event, and the stopped and paused flags are
 * kept for key handling. onCreate clears Glide caches once per stored marker string. onResume
 * resumes event tracking, resumes webview timers when flagged, and requests the phone state
 * permission, with denials leading to a dialog. Outgoing VIEW intents are redirected to
 * OpenInBbmActivity when it handles them. The toolbar helpers install a Toolbar as the action bar
 * and swallow NoClassDefFoundError from that call, and the injector component is built lazily for
 * each activity.
 */
package com.welbetia.bali.ui.main.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.zennonix.ap.Platform;
import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.di.AppInjector;
import com.welbetia.ui.BbmWebView;
import com.welbetia.ui.activities.NfcBeamSetup;
import com.welbetia.ui.activities.OpenInBbmActivity;
import com.welbetia.ui.lifecycle.ActivityLifecycleDispatcher;
import com.welbetia.ui.lifecycle.LifecycleListener;
import com.welbetia.ui.lifecycle.PermissionAware;
import com.welbetia.ui.lifecycle.PermissionRegistry;
import com.welbetia.ui.widget.WidgetHelper;
import com.welbetia.util.PackageUtils;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StartupLifecycleHelper;
import com.welbetia.util.UiUtils;

import java.util.List;

/**
 * Provide lifecycle for activity
 */
public abstract class BaliWatchedActivity extends android.support.v7.app.AppCompatActivity implements ActivityLifecycleDispatcher, PermissionAware {

    /**
     * True from onStop until the next onStart. While it is true, onKeyUp drops key releases.
     */
    public boolean stopped;
    /**
     * True from onPause until the next onResume.
     */
    public boolean paused;

    /**
     * Holds the listeners and the current lifecycle state. The constructor adds NfcBeamSetup, so
     * it is the first listener of every activity.
     */
    private StartupLifecycleHelper lifecycleDispatcher = new StartupLifecycleHelper();
    /**
     * Receives permission results in onRequestPermissionsResult. permissionHandlers below is the
     * same object, so handlers registered under either name are the ones called.
     */
    public PermissionResults permissionResults = new PermissionResults();
    /** The same handlers, as the permission helpers name them. */
    public PermissionRegistry.HandlerMap permissionHandlers = permissionResults;
    /**
     * Built on the first getComponent3 call and kept for the activity's life.
     */
    private AppInjector component;

    /**
     * Shared by the phone state request and its denied dialog, both using request code 35.
     * Cancelling closes this activity and those below it in the task, but only when the recheck
     * setting is on.
     */
    private PermissionUtils.PermissionCallback2 permissionCallback = new PermissionUtils.PermissionCallback2() {
        @Override
        public final void onCancel() {
            if (UiUtils.isPermissionRecheckEnabled()) {
                android.support.v4.app.ActivityCompat.finishAffinity(BaliWatchedActivity.this);
            }
        }
    };

    public BaliWatchedActivity() {
        // Runs during construction, before onCreate, so NfcBeamSetup is registered before any
        // lifecycle event reaches the helper.
        addLifecycleListener(new NfcBeamSetup());
    }

    /**
     *   Delegate to lifecycleDispatchers addListener method
     */
    @Override
    public final void addLifecycleListener(LifecycleListener listener) {
        lifecycleDispatcher.addListener(listener);
    }

    /**
     *  Adds the listener and notifies it of the current state
     */
    public final void addLifecycleListenerAndNotify(LifecycleListener listener) {
        lifecycleDispatcher.addListener(listener);
        // Replays the helper's current state to this one listener only, so a listener added late
        // is not left waiting for an event that has already passed.
        lifecycleDispatcher.currentState.notifyListener(listener);
    }

    /**
     *  Delegate to lifecycleDispatchers removeListener method
     */
    @Override
    public final void removeLifecycleListener(LifecycleListener listener) {
        lifecycleDispatcher.removeListener(listener);
    }

    /**
     * Removes all listeners from the lifecycleDispatcher
     */
    public final void clearLifecycleListeners() {
        // Also drops listeners added in constructors, such as NfcBeamSetup and, in BaseActivity,
        // the layout state.
        lifecycleDispatcher.listeners.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageUtils.setPackageName(getPackageName());
        // Listeners hear onCreate only after the framework's onCreate has run.
        lifecycleDispatcher.onCreate(this);

        // The marker stored under last_version_clear_glide_cache decides whether to clear. Any
        // other stored value, or no value at all, starts a clear.
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Clear the Glide caches once per app version
        if (!"3.3.7.97".equals(defaultSharedPreferences.getString("last_version_clear_glide_cache", null))) {
            // The memory cache may only be cleared on the main thread, the disk cache only off it.
            com.bumptech.glide.Glide.get(Alaska.getInstance()).clearMemory();
            // The disk clear runs on the io scheduler, and the marker is written only after
            // clearDiskCache returns. If anything throws, the error consumer ignores it, and the
            // next onCreate of any such activity clears the caches again.
            io.reactivex.Observable.just(Alaska.getInstance())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new io.reactivex.functions.Consumer<Object>() {
                    @Override
                    public final void accept(Object value) throws Exception {
                        Alaska alaska = (Alaska) value;
                        com.bumptech.glide.Glide glide = com.bumptech.glide.Glide.get(alaska);
                        // Fails fast into the error consumer instead of clearing the disk cache on
                        // a non-background thread.
                        com.bumptech.glide.util.Util.assertBackgroundThread();
                        glide.clearDiskCache();
                        // commit blocks until the marker is written; here that happens on the io
                        // thread.
                        defaultSharedPreferences.edit().putString("last_version_clear_glide_cache", "3.3.7.97").commit();
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable value) throws Exception {
                        // do nothing
                    }
                });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        lifecycleDispatcher.onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycleDispatcher.onSaveInstanceState(this, outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        lifecycleDispatcher.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleDispatcher.onDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
        // stopped is cleared before listeners hear onStart, so they already see it as false.
        lifecycleDispatcher.onStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // paused is set before listeners hear onPause.
        paused = true;
        lifecycleDispatcher.onPause(this);
        // Pause event tracking until we resume again
        Alaska.getEventTracker().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        lifecycleDispatcher.onResume(this);
        // Resume event tracking until we pause again
        Alaska.getEventTracker().resume();
        // Check if we need to resume timers for webviews.
        Alaska app = (Alaska) getApplication();
        // The flag is consumed: the timers are resumed once and the flag is cleared, so later
        // resumes skip this until something sets it again.
        if (app.webViewTimers) {
            // A new BbmWebView on the application context is created only to make this call.
            new BbmWebView(getApplicationContext()).resumeTimers();
            app.setWebViewTimers(false);
            AppLogger.logInfo("BaliWatchedActivity: Resumed webview timers");
        }
        Platform.setProcessState(2);

        WidgetHelper.setActive(false);

        // Request the critical phone state permission.
        if (!PermissionUtils.checkOrRequestPermission(this, "android.permission.READ_PHONE_STATE", 35,
                R.string.rationale_critical_phone_state, permissionCallback)) {
            // A false result does not stop the activity; only a warning is logged. The outcome of
            // any request made arrives in onRequestPermissionsResult.
            AppLogger.logWarning("Child Activity does not have required critical permission: android.permission.READ_PHONE_STATE");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // When both arrays are empty, which Android reports for an interrupted request, the result
        // is only logged. Neither super nor permissionResults hears of it.
        if (permissions.length == 0 && grantResults.length == 0) {
            AppLogger.logWarning("empty permissions and/or grantResults");
        } else {
            if (requestCode == 35) {
                // Any denied entry for request 35 shows the denied dialog, whose cancel goes to
                // permissionCallback. The result is still passed on below.
                if (!PermissionUtils.allGranted(grantResults)) {
                    PermissionUtils.showDeniedDialog(this, "android.permission.READ_PHONE_STATE",
                            R.string.rationale_critical_app_blocked,
                            35, permissionCallback);
                }
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // The registered handlers get the result after the framework's own handling.
            permissionResults.onResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        lifecycleDispatcher.onStop(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Listeners learn of finish after super.finish, so isFinishing() already returns true for
        // them.
        lifecycleDispatcher.onFinish(this);
    }

    /**
     * Override the startActivity method to open VIEW intents in OpenInBbmActivity when it
     * handles them.
     */
    @Override
    public void startActivity(Intent intent) {
        // Only VIEW intents can be redirected; all other intents start unchanged.
        if (TextUtils.equals(intent.getAction(), android.content.Intent.ACTION_VIEW)) {
            PackageManager pm = getPackageManager();
            if (pm != null) {
                // GET_RESOLVED_FILTER fills info.filter, which the loop needs. Entries without a
                // filter are skipped.
                List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
                String openInBbm = OpenInBbmActivity.class.getName();
                for (ResolveInfo info : resolveInfos) {
                    ActivityInfo activityInfo = info.activityInfo;
                    IntentFilter intentFilter = info.filter;

                    if (intentFilter != null) {
                        // Check if OpenInBbmActivity resolves the intent with the actions
                        // ACTION_VIEW + CATEGORY_BROWSABLE.
                        if (intentFilter.hasAction(android.content.Intent.ACTION_VIEW) && intentFilter.hasCategory(android.content.Intent.CATEGORY_BROWSABLE) && openInBbm
                                .equals(activityInfo.name)) {
                            // Replace the target class.
                            intent.setClass(this, OpenInBbmActivity.class);
                            // The first match wins. setClass has made the intent explicit, so the
                            // system offers no other app for it.
                            break;
                        }
                    }
                }
            }
        }
        try {
            // An ActivityNotFoundException is logged rather than passed to the caller.
            super.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            AppLogger.logError(anfe, "Device could not find appropriate app to open the intent: "
                    + intent.toString());
        }
    }

    public final void setToolbarTitle(Toolbar toolbar, String title) {
        // Shows the title together with the back arrow.
        setToolbar(toolbar, title, false, false);
    }

    /**
     * Helper method to setup the toolbar
     *
     * @param toolbar                 The toolbar to set up.
     * @param titleTextId             The title to display in the toolbar.
     * @param shallHideTitleText      True to hide the text, false otherwise.
     * @param shallHideNavigationIcon True to hide the navigation icon, false otherwise.
     */
    public final void setToolbar(Toolbar toolbar, String titleTextId, boolean shallHideTitleText, boolean shallHideNavigationIcon) {
        // A null toolbar leaves the action bar untouched.
        if (toolbar != null) {
            try {
                // A NoClassDefFoundError from the support call is swallowed. The null check below
                // then skips setup if no action bar resulted.
                super.setSupportActionBar(toolbar);
            } catch (
                    NoClassDefFoundError e) {
                //toolbar error
            }

            if (getDelegate().getSupportActionBar() != null) {
                if (!shallHideNavigationIcon) {
                    getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getDelegate().getSupportActionBar().setDisplayShowHomeEnabled(true);
                    getDelegate().getSupportActionBar();
                    // The arrow acts as back. An IllegalStateException from the fragment manager
                    // is logged instead of thrown.
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                onBackPressed();
                            } catch (IllegalStateException ise) {
                                AppLogger.logError("Fragment manager cannot save state.");
                            }
                        }
                    });
                }

                // Hiding the title turns off title display; it does not set an empty title.
                if (!shallHideTitleText) {
                    getDelegate().getSupportActionBar().setTitle(titleTextId);
                } else {
                    getDelegate().getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
            }
        }
    }

    public final void setupToolbar(Toolbar toolbar) {
        // No home button, no title and no navigation listener.
        setupToolbarNavigation(toolbar, false, null);
    }

    /**
     * Helper method to setup the toolbar
     *
     * @param toolbar          The toolbar to set up.
     * @param enableHomeButton True to set a listener of the home button, false otherwise.
     */
    public final void setupToolbarNavigation(Toolbar toolbar, boolean enableHomeButton,
                                             View.OnClickListener onClickListener) {
        if (toolbar != null) {
            try {
                super.setSupportActionBar(toolbar);
            } catch (
                    NoClassDefFoundError e) {
                //toolbar error
            }

            android.support.v7.app.ActionBar actionBar = getDelegate().getSupportActionBar();
            if (actionBar != null) {
                // The home icon and the title are always hidden. Only the up arrow follows
                // enableHomeButton.
                actionBar.setDisplayHomeAsUpEnabled(enableHomeButton);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);

                if (enableHomeButton) {
                    // The listener is set only when the button is enabled, and it is passed
                    // through as given, even if null.
                    toolbar.setNavigationOnClickListener(onClickListener);
                }
            }
        }
    }

    @Override
    public final void setSupportActionBar(Toolbar toolbar) {
        // Being final, this guard also covers the button toolbar helpers below, and subclasses
        // cannot remove it.
        try {
            super.setSupportActionBar(toolbar);
        } catch (NoClassDefFoundError e) {
            //toolbar error
        }
    }

    /*
     * Hook into keyDown to show the options menu on LG.
     * Nothing more, nothing less.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On LG devices with the quirk, the menu key-down is consumed so that onKeyUp alone opens
        // the menu.
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND) && UiUtils.hasMenuKeyQuirk()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Starts true, so a key release while finishing or stopped is reported as handled and goes
        // no further.
        boolean handled = true;
        // Ignore keyup events when finishing and make sure we only process keyup
        // events when Android thinks we are completely alive.
        if (!isFinishing() && !stopped) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if ("LGE".equalsIgnoreCase(Build.BRAND) && UiUtils.hasMenuKeyQuirk()) {
                    openOptionsMenu();
                    return handled;
                }
                // On devices with a hardware menu key, the action bar's menu is preferred, and the
                // activity's own menu is the fallback.
                if (UiUtils.usesHardwareMenu(getResources().getConfiguration())) {
                    android.support.v7.app.ActionBar actionBar = getDelegate().getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.openOptionsMenu();
                    } else {
                        openOptionsMenu();
                    }
                    return handled;
                }
            }
            try {
                // An IllegalStateException from the framework is logged, and the event is still
                // counted as handled.
                handled = super.onKeyUp(keyCode, event);
            } catch (IllegalStateException ise) {
                AppLogger.logError(ise);
            }
        }
        return handled;
    }

    /**
     * These helpers ignore null items, so callers can pass a possibly missing menu item directly.
     */
    protected static void setItemVisible(MenuItem item, boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    protected static void setItemEnabled(MenuItem item, boolean enable) {
        if (item != null) {
            item.setEnabled(enable);
        }
    }

    protected static void setItemIcon(MenuItem item, int resourceId) {
        if (item != null) {
            item.setIcon(resourceId);
        }
    }

    public final AppInjector getComponent3() {
        // Created on the first call and reused afterwards. MainFragment calls this from its
        // onCreate to inject itself.
        if (component == null) {
            component = ((Alaska) getApplication()).createServiceLayer(this);
        }
        return component;
    }

    /**
     * Makes a toolbar with its own buttons (positive, negative) the screen's action bar, without
     * the action bar's own title.
     */
    public final void setButtonToolbar(com.welbetia.bali.ui.toolbar.ButtonToolbar toolbar) {
        // Goes through the guarded setSupportActionBar override above.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Shows the done action, usable, only while there is something to confirm; ignores a null
     * item like the helpers above (the contact picker's done action).
     */
    protected static void setDoneMenuItem(MenuItem item, boolean show) {
        setItemVisible(item, show);
        setItemEnabled(item, show);
    }

    /**
     * A button toolbar as the screen's action bar: with backOnly it shows only the back arrow,
     * which runs onBack (or closes the screen when none is given).
     */
    public final void setupToolbar(com.welbetia.bali.ui.toolbar.ButtonToolbar toolbar, boolean backOnly,
            final View.OnClickListener onBack) {
        // A null toolbar returns before the action bar is touched.
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(!backOnly);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decided when the click happens: a given onBack fully replaces closing the
                // screen.
                if (onBack != null) {
                    onBack.onClick(v);
                } else {
                    finish();
                }
            }
        });
    }
}
