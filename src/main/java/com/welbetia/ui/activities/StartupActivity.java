/*
 * Shows a splash screen that gathers startup runtime permissions, waits for a network connection,
 * then routes either into a setup screen or straight to the main activity. onResume drives the
 * flow. On Marshmallow and later it shows a rationale or blocked dialog, or batches a permission
 * request whose answers arrive in onRequestPermissionsResult; otherwise, and once nothing is left
 * to request, it calls checkNetworkAndProceed. That method either calls continueStartup at once,
 * or shows a no-network dialog and listens for connectivity broadcasts, and the dialog's OK button
 * and the receiver can each call continueStartup. continueStartup runs a ConditionTask that waits
 * for settings and the main model, then launches setup for a result or the main activity, while
 * navigating, hasBeenLaunchedBefore and destroyed keep the entry points from starting it twice or
 * acting after teardown.
 */
package com.welbetia.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.zennonix.app.UiLogger;
import com.welbetia.async.ConditionTask;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.network.ConfigEntries;
import com.welbetia.setup.SetupBaseActivity;
import com.welbetia.setup.SetupState;
import com.welbetia.setup.WhitelistingView;
import com.welbetia.ui.lifecycle.LifecycleListener;
import com.welbetia.ui.lifecycle.LifecycleListenerHost;
import com.welbetia.ui.notification.BbmNotificationManager;
import com.welbetia.util.NetworkUtils;
import com.welbetia.util.PackageUtils;
import com.welbetia.util.PermissionUtils;
import com.welbetia.util.StartupLifecycleHelper;
import com.welbetia.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Every lifecycle callback is forwarded to lifecycleHelper, and listeners added through
 * LifecycleListenerHost are kept there as well.
 */
public final class StartupActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, LifecycleListenerHost {
    /**
     * Holds only the no-network dialog built in checkNetworkAndProceed; every path that dismisses
     * it also sets it to null, so null means no such dialog is open.
     */
    AlertDialog dialog;
    private ProgressBar progressBar;
    private StartupLifecycleHelper lifecycleHelper = new StartupLifecycleHelper();
    /**
     * elapsedRealtime value from the first time the network was found connected; 0 means not yet
     * set, and it is saved across recreation so the two-second spinner minimum counts from the
     * first instance.
     */
    private long firstDisplayTime;
    /**
     * Ensures connectivityReceiver is registered at most once and unregistered only while
     * registered, since unregistering a receiver that is not registered throws.
     */
    private boolean receiverRegistered;
    /**
     * True from the start of continueStartup until its ConditionTask has routed, so the dialog
     * button, the receiver and onResume cannot start a second task meanwhile.
     */
    private boolean navigating;
    /**
     * Set once continueStartup runs, after which checkNetworkAndProceed is a no-op. Returning from
     * setup therefore does not restart the flow. It is saved in instance state, as false while a
     * ConditionTask is outstanding, so that a recreated instance starts startup again.
     */
    private boolean hasBeenLaunchedBefore;
    /**
     * True while showSpinnerRunnable is queued; onPause clears it together with the queued
     * callback so the next resume can queue it again.
     */
    private boolean spinnerPosted;
    /**
     * Set in onDestroy so that a ConditionTask started by this instance stops without routing.
     */
    private boolean destroyed;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When launched on top of an existing task the screen finishes without building any views;
        // calling finish in onCreate makes the system go straight to onDestroy, skipping onStart
        // and onResume.
        if (!isTaskRoot()) {
            UiLogger.logInfo("Non-root StartupActivity detected");
            finish();
        } else {
            // Layout: logo centred, spinner below the logo, whitelisting view below the spinner,
            // each placed relative to the previous view's id.
            RelativeLayout layout = new RelativeLayout(this);
            layout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            ImageView setupImage = new ImageView(this);
            setupImage.setImageResource(R.drawable.splash_logo);
            setupImage.setId(R.id.setup_logo);
            setupImage.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layout.addView(setupImage, imageParams);

            // The themed context gives both the spinner and the whitelisting view the splash
            // progress style.
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AppSplashProgressBar);

            progressBar = new ProgressBar(ctw);
            progressBar.setIndeterminate(true);
            RelativeLayout.LayoutParams spinParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            spinParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            spinParams.addRule(RelativeLayout.BELOW, R.id.setup_logo);
            spinParams.topMargin = getResources().getDimensionPixelSize(R.dimen.setup_spinner_top_margin);
            progressBar.setId(R.id.setup_progress);
            // Starts hidden; showSpinnerRunnable reveals it only 2000 ms after the network is
            // found connected, so a fast startup never shows it.
            progressBar.setVisibility(View.INVISIBLE);
            layout.addView(progressBar, spinParams);


            WhitelistingView whitelistingView = new WhitelistingView(ctw);
            whitelistingView.setTextColor(ContextCompat.getColor(StartupActivity.this, R.color.medium_blue));
            whitelistingView.setTextStyleBold(false);
            whitelistingView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            textParams.addRule(RelativeLayout.BELOW, R.id.setup_progress);
            // Same dimension as the spinner margin, but read as a float and truncated by the cast
            // instead of being rounded to whole pixels.
            textParams.topMargin = (int) getResources().getDimension(R.dimen.setup_spinner_top_margin);
            layout.addView(whitelistingView, textParams);

            setContentView(layout);

            // Notify listeners that the activity was created.
            lifecycleHelper.onCreate(this);
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Read by the ConditionTask, which then returns true without routing; the dialog is
        // dismissed so its window does not outlive the activity.
        destroyed = true;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        lifecycleHelper.onDestroy(this);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        lifecycleHelper.onStart(this);
        //clear notification bar if it is showing the sign in option
        BbmNotificationManager notificationManager = Alaska.getNotificationManager();
        UiLogger.logDebug("clearBBMRequiresSignin: clearing notification");
        // Runs on every onStart, so coming back to the splash screen also clears this
        // notification.
        notificationManager.notifier.cancel(9003);
    }

    @Override
    protected final void onResume() {
        UiLogger.logDebug("StartupActivity: Resuming");
        super.onResume();
        //Measure the time spent on the splash screen
        Alaska.getConfigEntries().startTimer(ConfigEntries.Metric.TimeInSplash);
        PackageUtils.setPackageName(getPackageName());
        //should be invisible by now, just in case
        progressBar.setVisibility(View.INVISIBLE);
        // Before Marshmallow, permissions are granted at install time, so the else branch goes
        // straight to the network check.
        if (UiUtils.isMarshmallowOrLater()) {
            SharedPreferences prefs = Alaska.getPreferences();
            //first permission check we do
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) &&
                    !prefs.getBoolean("shownCriticalPermissionRat", false)) {
                // Request code 11 is answered by the single phone-state branch of
                // onRequestPermissionsResult, and the preference key is passed along with it.
                PermissionUtils.showRationaleDialog(this, getResources().getString(R.string.permission_request_title),
                        getResources().getString(R.string.rationale_critical_phone_state),
                        Manifest.permission.READ_PHONE_STATE,
                        11,
                        "shownCriticalPermissionRat");
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) && !prefs.getBoolean("shownLocationPermissionRat", false)) {
                // Request code 12 is answered by the single location branch of
                // onRequestPermissionsResult.
                PermissionUtils.showRationaleDialog(StartupActivity.this,
                        getResources().getString(R.string.permission_request_title),
                        getResources().getString(R.string.rationale_access_location),
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        12,
                        "shownLocationPermissionRat");
            } else if (prefs.getBoolean("shownCriticalPermissionRat", false) &&
                        !PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                // Reached when a phone-state denial was recorded and the permission is still
                // missing; this pass shows only the blocked dialog and never calls
                // checkNetworkAndProceed.
                PermissionUtils.showBlockedDialog(StartupActivity.this,
                        getResources().getString(R.string.permission_denied_title),
                        getResources().getString(R.string.rationale_critical_app_blocked));
            } else {
                //normal flow
                final List<String> permsNeeded = new ArrayList<String>();
                boolean read_phone_perm_already_granted = PermissionUtils.hasPermission(StartupActivity.this, Manifest.permission.READ_PHONE_STATE);
                if (!Alaska.getPreferences().getBoolean("shownCriticalPermissionRat", false)
                        && !read_phone_perm_already_granted) {
                    permsNeeded.add(Manifest.permission.READ_PHONE_STATE);
                }
                boolean coarse_location_perm_already_granted = PermissionUtils.hasPermission(StartupActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                // When location needs no request, its handler runs right away: granted calls
                // onLocationPermissionGranted, and a recorded denial calls
                // onLocationPermissionDenied on every such resume.
                if (!Alaska.getPreferences().getBoolean("shownLocationPermissionRat", false)
                        && !coarse_location_perm_already_granted) {
                    permsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                } else if (coarse_location_perm_already_granted) {
                    onLocationPermissionGranted();
                } else {
                    onLocationPermissionDenied();
                }

                //Ask for all the permissions we need to be granted on start up
                if(!permsNeeded.isEmpty()){
                    ActivityCompat.requestPermissions(StartupActivity.this,
                            permsNeeded.toArray(new String[permsNeeded.size()]),
                            10);
                } else if (PermissionUtils.hasPermission(StartupActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                    SharedPreferences sharedPreferences = Alaska.getPreferences();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    boolean prefsChanged = false;
                    // With phone state granted, both flags are dropped, so a later revocation
                    // leads to a fresh request or rationale rather than the blocked dialog; apply
                    // runs only if something was removed.
                    if (sharedPreferences.contains("shownCriticalPermissionRat")) {
                        //The permission is granted now, so the rationale flag is no longer needed
                        editor.remove("shownCriticalPermissionRat");
                        prefsChanged = true;
                    }
                    if (sharedPreferences.contains("shownLocationPermissionRat")) {
                        editor.remove("shownLocationPermissionRat");
                        prefsChanged = true;
                    }
                    if (prefsChanged) {
                        editor.apply();
                    }
                    checkNetworkAndProceed();
                }
            }
        } else {
            checkNetworkAndProceed();
        }

        // The helper is notified after the permission and network flow, whichever branch was
        // taken.
        lifecycleHelper.onResume(this);
    }
    
    @Override
    protected final void onStop() {
        super.onStop();
        lifecycleHelper.onStop(this);
    }
    
    @Override
    public final void finish() {
        super.finish();
        lifecycleHelper.onFinish(this);
    }

    @Override
    public final void addListener(LifecycleListener listener) {
        lifecycleHelper.addListener(listener);
    }

    @Override
    public final void removeListener(LifecycleListener listener) {
        lifecycleHelper.removeListener(listener);
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key must stay identical to the one written in onSaveInstanceState; a missing value
        // gives 0, meaning the first display time is not set.
        firstDisplayTime = savedInstanceState.getLong("actiivtyFirstDisplayTime", 0);
        hasBeenLaunchedBefore = savedInstanceState.getBoolean("hasBeenLaunchedBefore", false);
        lifecycleHelper.onRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("actiivtyFirstDisplayTime", firstDisplayTime);
        outState.putBoolean("hasBeenLaunchedBefore", hasBeenLaunchedBefore && !navigating);
        lifecycleHelper.onSaveInstanceState(this, outState);
    }


    // BEGIN - On Request Permissions Result
    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both arrays are empty when the request was interrupted; returning here leaves every flag
        // and handler untouched.
        if (permissions.length == 0 && grantResults.length == 0) {
            UiLogger.logWarning("empty permissions and/or grantResults");
            return;
        }

        // Batch request: permissions and grantResults are read in parallel by index. A rationale
        // flag is persisted only when the rationale check is false, and the next onResume then routes
        // by that flag.
        if (requestCode == 10) {
            for (int i = 0; i < grantResults.length; i++) {
                boolean grantResultPermission = (grantResults[i] == PackageManager.PERMISSION_GRANTED);

                String permission = permissions[i];
                if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                    if (grantResultPermission) {
                        NetworkUtils.setPhoneStateGranted(getApplicationContext(), true);
                    } else {
                        UiLogger.logWarning("User has denied the required permission");
                        // After a denial, a false rationale result means the system will not
                        // prompt again, so the stored flag sends the next onResume to the blocked
                        // dialog instead of another request.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(StartupActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                            //cached boolean in shared so we dont show our rationale with the same text
                            Alaska.getPreferences().edit()
                                    .putBoolean("shownCriticalPermissionRat", true)
                                    .apply();
                        }
                    }
                } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                    if (grantResultPermission) {
                        this.onLocationPermissionGranted();
                    } else {
                        UiLogger.logWarning("User has denied allowing BBM to access location");
                        // Recording the flag keeps location out of later batch requests, and each
                        // later onResume calls onLocationPermissionDenied directly.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(StartupActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            Alaska.getPreferences().edit()
                                    .putBoolean("shownLocationPermissionRat", true)
                                    .apply();
                        }
                        this.onLocationPermissionDenied();
                    }
                }
            }
        }
        // Requests 11 and 12 carry a single permission, so only index 0 is read; the length test
        // covers a result where grantResults is empty and permissions is not.
        boolean grantResultPermission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        if(requestCode == 11) {
            if(grantResultPermission) {
                NetworkUtils.setPhoneStateGranted(getApplicationContext(), true);
            } else {
                // Unlike the batch path, a denial here stores no preference.
                UiLogger.logWarning("User has continued to denied the required permission");
            }
        }

        if(requestCode == 12) {
            if (grantResultPermission) {
                this.onLocationPermissionGranted();
            } else {
                UiLogger.logWarning("User has continued to denied allowing BBM to access location.");
                this.onLocationPermissionDenied();
            }
        }
    }

    /**
     * Static, so it touches only shared app state; it can run on every onResume while location is
     * granted, as well as from both permission result paths, refreshing ads and device properties
     * and then calling updateGlympse.
     */
    private static void onLocationPermissionGranted() {
        UiLogger.logInfo("BBM granted permission to location");
        UiLogger.logInfo("Calling ads refresh device properties");
        Alaska.getMainModel().adsRefresher.refresh();
        Alaska.getAdsModel().collectDeviceProperties();
        UiLogger.logInfo("Done calling ads refresh device properties");
        Alaska.getInstance().updateGlympse();
    }

    /**
     * Collects device properties without the ads refresh done on the granted path.
     */
    private static void onLocationPermissionDenied() {
        UiLogger.logInfo("BBM denied permission to location");
        Alaska.getAdsModel().collectDeviceProperties();
        UiLogger.logInfo("Done calling ads refresh device properties");
    }
    // END - On Request Permissions Result


    private Runnable showSpinnerRunnable = new Runnable() {
        @Override
        public void run() {
            progressBar.setVisibility(View.VISIBLE);
        }
    };

    private void checkNetworkAndProceed() {
        // Once continueStartup has run in this instance, or a restored state says it had, later
        // resumes do nothing here.
        if (!hasBeenLaunchedBefore) {
            if (isNetworkConnected()) {
                // Only the first connected check sets the time, so repeated resumes and a restored
                // value keep the earliest start.
                if (0 == this.firstDisplayTime) {
                    this.firstDisplayTime = SystemClock.elapsedRealtime();
                }
                // if the spinner is currently hidden and our thread hasn't been posted...
                if (!spinnerPosted && View.INVISIBLE == progressBar.getVisibility()) {
                    spinnerPosted = true;
                    progressBar.postDelayed(showSpinnerRunnable, 2000);
                }
                if (null != this.dialog) {
                    this.dialog.dismiss();
                    this.dialog = null;
                }
                continueStartup();
            } else {
                // Built once; repeated resumes while offline keep the same dialog instead of
                // stacking new ones.
                if (null == this.dialog) {                        
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The field is cleared before dismissing so later checks see no open
                            // dialog; Settings causes onPause to unregister the receiver, and
                            // onResume registers it again if still offline.
                            StartupActivity.this.dialog = null;
                            dialog.dismiss();
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE :
                                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                                    break;
                                case DialogInterface.BUTTON_POSITIVE :
                                    // continue startup by the button
                                    continueStartup();
                                    break;
                                default:
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling, for example with the back key, ends the splash screen
                            // instead of continuing.
                            StartupActivity.this.dialog = null;
                            finish();
                        }
                    };

                    this.dialog = new AlertDialog.Builder(this, R.style.AppSplashDialog)
                                    .setMessage(R.string.network_settings_dialog_text)
                                    .setOnCancelListener(onCancelListener)
                                    .setPositiveButton(R.string.ok, onClickListener)
                                    .setNegativeButton(R.string.settings, onClickListener)
                                    .create();

                    dialog.show();
                }

                // onPause unregisters the receiver and clears the flag, so each resume that is
                // still offline registers it again.
                if (!receiverRegistered) {
                    IntentFilter intent = new IntentFilter();
                    intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    this.registerReceiver(connectivityReceiver, intent);

                    receiverRegistered = true;
                }
            }
        }
    }

    @Override
    protected final void onPause() {
        Alaska.getConfigEntries().stopTimer(ConfigEntries.Metric.TimeInSplash);
        super.onPause();
        // Removes a pending spinner reveal; the spinner may still be invisible on the next resume,
        // which allows it to be queued again.
        this.spinnerPosted = false;
        progressBar.removeCallbacks(showSpinnerRunnable);
        this.unregisterConnectivityReceiver();
        this.lifecycleHelper.onPause(this);
    }

    private void unregisterConnectivityReceiver() {
        if (receiverRegistered) {
            this.receiverRegistered = false;
            this.unregisterReceiver(this.connectivityReceiver);
        }
    }

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts also arrive when a connection is lost, so only events that
            // leave the device connected continue startup.
            if (StartupActivity.this.isNetworkConnected()) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                // continue startup by connectivity
                unregisterConnectivityReceiver();
                continueStartup();
            }
        }
    };

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityService.getActiveNetworkInfo();
        // A null active network means no connection at all, which gives false.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    final void continueStartup() {
        // Any of the three entry points can reach here; only the first one starts the work until
        // the task has routed and cleared navigating.
        if (!this.navigating) {
            this.navigating = true;
            this.hasBeenLaunchedBefore = true;
            final Alaska alaska = Alaska.getInstance();

            alaska.bindServiceLayer();
            Alaska.getMainModel().initialize();

            alaska.resetBbidIfNeeded();

            // Returns true after routing, or once this instance is destroyed. It returns false
            // while settings have not changed, the data store is not ready, or setup is pending.
            TaskRunner.run(new ConditionTask() {
                @Override
                public final boolean run() throws TaskException {
                    if (destroyed) {
                        return true;
                    }
                    // Both readiness checks are repeated each time the task runs, so setup starts
                    // only when settings have changed and the main model is ready.
                    if (Alaska.getInstance().settingsChanged.get() && Alaska.getMainModel().isReady()) {
                        final SetupState state = alaska.getSetupManager().getActiveScreen().screen;

                        // Don't trigger setup while the setup state is still pending
                        if (state == SetupState.STATE_PENDING ||
                                state == SetupState.STATE_PENDING_BBID_WEB_REFRESH) {
                            return false;
                        }

                        com.google.common.base.Optional<Intent> maybeIntent =
                                SetupBaseActivity.buildLaunchIntent(StartupActivity.this, state);

                        // A present intent starts setup for result code 0, which onActivityResult
                        // handles; an absent one goes straight to the main activity.
                        if (maybeIntent.isPresent()) {
                            UiLogger.logInfo("Starting setup from StartupActivity", getClass());

                            Alaska.getLaunchTracker().launchedFromStartup = true;

                            Intent launchIntent = maybeIntent.get();

                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                            if (state == SetupState.STATE_BBID_REGISTRATION) {
                                // Bundle up the amount of time that we've waited so far, so that
                                // the spinner is shown for at least 2 seconds in total.
                                long delayInMilliseconds = SystemClock.elapsedRealtime() - StartupActivity.this.firstDisplayTime;
                                // Example: firstDisplayTime 1000 and now 1600 give a delay of 600,
                                // so 1400 ms is passed on; if the OK button started the flow
                                // offline, firstDisplayTime is 0, the delay is the whole uptime,
                                // and no extra is added.
                                if (delayInMilliseconds < 2*1000L) {
                                    int remainingDelayMillis = (int)(2*1000L - delayInMilliseconds);
                                    launchIntent.putExtra("IDS_ACTIVITY_BBM_SPINNER_DELAY", remainingDelayMillis);
                                }
                                Alaska.getAdsModel().requestAttributionInstall();
                            }

                            startActivityForResult(launchIntent, 0);
                        } else {
                            Alaska.getLaunchTracker().launchedFromStartup = false;
                            launchMainActivity();
                        }

                        // Cleared only after routing, so any continueStartup call during the wait
                        // is ignored.
                        navigating = false;
                        return true;
                    }
                    return false;
                }
            });
       }
    }

    private void launchMainActivity() {
        UiLogger.logInfo("Launching MainActivity from StartupActivity", getClass());
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        launchIntent.putExtra("fromStartup", true);
        startActivity(launchIntent);
        // Finishing right after the launch keeps the splash screen out of the back stack, and the
        // fade transition is applied to that switch.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the setup request uses code 0; result 202 opens the main activity and any other
        // result, including a cancel, ends the splash screen, while the helper still receives
        // every result.
        if (requestCode == 0) {
            if (resultCode == 202) {
                launchMainActivity();
            } else {
                finish();
            }
        }
        lifecycleHelper.onActivityResult(this, requestCode, resultCode, data);
    }
}
