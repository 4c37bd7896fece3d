package com.welbetia.network;

import android.os.Handler;
import android.os.SystemClock;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.CoreError;
import com.welbetia.async.BackgroundTask;
import com.welbetia.async.TaskException;
import com.welbetia.nativeservice.AccountState;
import com.garrobex.ids.IDS;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks how long the setup and login process takes and reports it as a sign-up,
 * sign-in or setup-stalled event.
 */
public final class SetupTracker {
    Alaska app; //We need this to query the setup manager and get the current setup state
    boolean registrationPending; //If true, a setup that started at BBID registration is being tracked
    long setupStartTime; //The time at which the setup process started
    long totalSetupTime; //The total time the setup process has taken
    long loadingStartTime; //If higher than 0, the app is in one of the loading states since the point in time shown by this variable

    //The accumulated time spent in the loading states
    long totalLoadingTime;

    long stallStartTime; //The time at which the "stall timer" started
    long totalStallTime; //The accumulated time the "stall timer" ran for
    boolean stallReported; //If true, the stall was already reported; at most one report is sent

    //Reacts to account and setup state changes
    public final BackgroundTask stateListener = new BackgroundTask((byte) 0) {
        @Override
        protected final void run() throws TaskException {
            if (AccountState.AccountStatus.NO_USER_ACCOUNT == app.getConnectionState()) {
                final com.welbetia.setup.SetupState state = app.getSetupManager().setupStatus.get().state;
                //Only a setup that starts at BBID registration is tracked
                if (com.welbetia.setup.SetupState.STATE_BBID_REGISTRATION == state) {
                    registrationPending = true;
                    // The start is reset on every registration-state update, so setup time counts
                    // from the last one seen. elapsedRealtime is used for all timings here because
                    // it keeps counting in deep sleep and ignores wall-clock changes.
                    setupStartTime = SystemClock.elapsedRealtime();
                }
            } else if (registrationPending) {
                final com.welbetia.setup.SetupState state = app.getSetupManager().setupStatus.get().state;
                if (com.welbetia.setup.SetupState.STATE_LOADING == state || com.welbetia.setup.SetupState.STATE_PENDING == state
                    || com.welbetia.setup.SetupState.STATE_LOADING_BBID_WEB_REFRESH == state || com.welbetia.setup.SetupState.STATE_PENDING_BBID_WEB_REFRESH == state) {
                    //One of the loading states, start counting for the loading time
                    if (loadingStartTime == 0) {
                        loadingStartTime = SystemClock.elapsedRealtime();
                        //Only start stall time counting if the stall wasn't reported yet and the stall timer isn't running
                        if (!stallReported && stallStartTime == 0) {
                            stallStartTime = SystemClock.elapsedRealtime();
                            //The stall is reported once the stall timer ran for two minutes in total
                            if (totalStallTime < 120000L) {
                                handler.postDelayed(stallRunnable, 120000L - totalStallTime);
                            } else {
                                handler.post(stallRunnable);
                            }
                        }
                    }
                } else {
                    //Stop loading time counting if it's running
                    if (loadingStartTime > 0) {
                        // Closes the open period. For example, entering at 10000 and leaving at
                        // 25000 adds 15000 ms. Resetting to zero lets the next loading state open
                        // a new period.
                        totalLoadingTime += SystemClock.elapsedRealtime() - loadingStartTime;
                        loadingStartTime = 0;
                    }
                    //Stop stall time counting if it's running
                    if (stallStartTime > 0) {
                        totalStallTime += SystemClock.elapsedRealtime() - stallStartTime;
                        stallStartTime = 0;
                    }
                    //Stop any scheduled runnable's
                    handler.removeCallbacks(stallRunnable);
                }

                // Main UI is not a loading state, so the branch above has already closed any open
                // loading and stall periods. Clearing registrationPending ignores later state
                // changes until a new registration.
                if (com.welbetia.setup.SetupState.STATE_MAIN_UI == state) {
                    //Stop any scheduled runnable's
                    handler.removeCallbacks(stallRunnable);
                    // stallReported is not cleared, so this instance sends at most one stall
                    // report across setups.
                    totalStallTime = 0;
                    stallStartTime = 0;
                    registrationPending = false;
                    totalSetupTime = SystemClock.elapsedRealtime() - setupStartTime;

                    final ConfigEntries tracker = Alaska.getEventTracker();
                    final boolean newAccount = isNewAccount();
                    // Integer division truncates to whole seconds, so 125999 ms gives 125.
                    final long setupTimeSec = totalSetupTime / 1000L;
                    final long loadingTimeSec = totalLoadingTime / 1000L;
                    totalLoadingTime = 0;

                    try {
                        final JSONObject params = new JSONObject();
                        params.put(ConfigEntries.Metric.TotalSetupTime.toString(), setupTimeSec);
                        params.put(ConfigEntries.Metric.TotalLoadingTime.toString(), loadingTimeSec);
                        params.put(ConfigEntries.Metric.TimeInSplash.toString(), tracker.timeInSplash);
                        params.put(ConfigEntries.Metric.TimeInLogin.toString(), tracker.timeInLogin);
                        params.put(ConfigEntries.Metric.TimeInSettingUpBbm.toString(), tracker.timeInSettingUpBbm);
                        params.put(ConfigEntries.Metric.TimeInFindFriendsLoading.toString(), tracker.timeInFindFriendsLoading);
                        params.put(ConfigEntries.Metric.TimeInDeviceSwitchLoading.toString(), tracker.timeInDeviceSwitchLoading);
                        params.put(ConfigEntries.Metric.TimeInDeviceSwitch.toString(), tracker.timeInDeviceSwitch);
                        params.put(ConfigEntries.Metric.TimeInAddFriends.toString(), tracker.timeInAddFriends);
                        params.put(ConfigEntries.Metric.TimeInInviteFriends.toString(), tracker.timeInInviteFriends);
                        params.put(ConfigEntries.Metric.TimeInSetupError.toString(), tracker.timeInSetupError);
                        params.put(ConfigEntries.Metric.NumberOfBbidErrors.toString(), tracker.numberOfBbidErrors);
                        // The last BBID error is sent as a string, while the counts stay numeric.
                        params.put(ConfigEntries.Metric.LastBbidError.toString(), Integer.toString(tracker.lastBbidError));
                        params.put(ConfigEntries.Metric.NumberOfBbmCoreErrors.toString(), tracker.numberOfBbmCoreErrors);
                        // A null core error is sent as the NoError name, so the key is always
                        // present.
                        params.put(ConfigEntries.Metric.LastBbmCoreError.toString(), tracker.lastBbmCoreError == null ? CoreError.NoError.name() : tracker.lastBbmCoreError.name());
                        params.put(ConfigEntries.Metric.NumberOfAddFriends.toString(), tracker.numberOfAddFriends);
                        params.put(ConfigEntries.Metric.NumberOfInviteFriends.toString(), tracker.numberOfInviteFriends);
                        params.put(ConfigEntries.Metric.NumberOfSentAddFriends.toString(), tracker.numberOfSentAddFriends);
                        params.put(ConfigEntries.Metric.NumberOfSentInviteFriends.toString(), tracker.numberOfSentInviteFriends);
                        params.put(ConfigEntries.Metric.DeviceSwitchCancelCount.toString(), tracker.deviceSwitchCancelCount);
                        params.put(ConfigEntries.Metric.DeviceSwitchContinueCount.toString(), tracker.deviceSwitchContinueCount);

                        params.put(ConfigEntries.Metric.AllowContactUpload.toString(), Alaska.getSettings().isPykAllowed());

                        // A bbmdn found at this point makes it a sign-up; otherwise it is a
                        // sign-in.
                        final ConfigEntries.EventType eventType = newAccount ? ConfigEntries.EventType.SignUpEvent : ConfigEntries.EventType.SignInEvent;

                        tracker.record(eventType, params);
                        AppLogger.logMixpanelReport(params, tracker.mixpanelTag, eventType.toString());
                    } catch (final JSONException e) {
                        AppLogger.logError(e, "EventTracker.trackLogin()");
                    }
                }
            }
        }
    };

    //This is the runnable which gets executed if "we're still setting up" after a determined amount of time
    Runnable stallRunnable = new Runnable() {
        @Override
        public void run() {
            // This guard also covers a post that was already queued before an earlier report.
            if (!stallReported) {
                final long now = SystemClock.elapsedRealtime();
                //Calculate the total setup time
                final long totalTime = now - setupStartTime;
                //The total loading time including the current loading period
                final long totalLoadingTimeTillStall = totalLoadingTime + (now - loadingStartTime);

                final ConfigEntries tracker = Alaska.getEventTracker();
                final boolean newAccount = isNewAccount();
                final long setupTimeSec = totalTime / 1000L;
                final long loadingTimeSec = totalLoadingTimeTillStall / 1000L;

                try {
                    final JSONObject params = new JSONObject();
                    // The stall event does not tell sign-up from sign-in by its type, so it
                    // carries the flag as a property.
                    params.put(ConfigEntries.Metric.NewAccount.toString(), newAccount);
                    params.put(ConfigEntries.Metric.TotalSetupTime.toString(), setupTimeSec);
                    params.put(ConfigEntries.Metric.TotalLoadingTime.toString(), loadingTimeSec);
                    params.put(ConfigEntries.Metric.TimeInSplash.toString(), tracker.timeInSplash);
                    params.put(ConfigEntries.Metric.TimeInLogin.toString(), tracker.timeInLogin);
                    params.put(ConfigEntries.Metric.TimeInSettingUpBbm.toString(), tracker.timeInSettingUpBbm);
                    params.put(ConfigEntries.Metric.TimeInFindFriendsLoading.toString(), tracker.timeInFindFriendsLoading);
                    params.put(ConfigEntries.Metric.TimeInDeviceSwitchLoading.toString(), tracker.timeInDeviceSwitchLoading);
                    params.put(ConfigEntries.Metric.TimeInDeviceSwitch.toString(), tracker.timeInDeviceSwitch);
                    params.put(ConfigEntries.Metric.TimeInAddFriends.toString(), tracker.timeInAddFriends);
                    params.put(ConfigEntries.Metric.TimeInInviteFriends.toString(), tracker.timeInInviteFriends);
                    params.put(ConfigEntries.Metric.TimeInSetupError.toString(), tracker.timeInSetupError);
                    params.put(ConfigEntries.Metric.NumberOfBbidErrors.toString(), tracker.numberOfBbidErrors);
                    params.put(ConfigEntries.Metric.LastBbidError.toString(), Integer.toString(tracker.lastBbidError));
                    params.put(ConfigEntries.Metric.NumberOfBbmCoreErrors.toString(), tracker.numberOfBbmCoreErrors);
                    params.put(ConfigEntries.Metric.LastBbmCoreError.toString(), tracker.lastBbmCoreError == null ? CoreError.NoError.name() : tracker.lastBbmCoreError.name());
                    params.put(ConfigEntries.Metric.NumberOfAddFriends.toString(), tracker.numberOfAddFriends);
                    params.put(ConfigEntries.Metric.NumberOfInviteFriends.toString(), tracker.numberOfInviteFriends);
                    params.put(ConfigEntries.Metric.NumberOfSentAddFriends.toString(), tracker.numberOfSentAddFriends);
                    params.put(ConfigEntries.Metric.NumberOfSentInviteFriends.toString(), tracker.numberOfSentInviteFriends);
                    params.put(ConfigEntries.Metric.DeviceSwitchCancelCount.toString(), tracker.deviceSwitchCancelCount);
                    params.put(ConfigEntries.Metric.DeviceSwitchContinueCount.toString(), tracker.deviceSwitchContinueCount);

                    params.put(ConfigEntries.Metric.AllowContactUpload.toString(), Alaska.getSettings().isPykAllowed());

                    tracker.record(ConfigEntries.EventType.SetupStalled, params);
                    AppLogger.logMixpanelReport(params, tracker.mixpanelTag, ConfigEntries.EventType.SetupStalled.toString());
                } catch (final JSONException e) {
                    AppLogger.logError(e, "EventTracker.trackSetupStalled()");
                }

                // This is set even when building the params failed, so a failed stall report is
                // never retried.
                stallReported = true;
            }
        }
    };

    /**
     * A Handler built without a Looper binds to the constructing thread's Looper. The instance
     * must be created on such a thread, and stallRunnable runs there.
     */
    Handler handler = new Handler();

    public SetupTracker(Alaska app) {
        this.app = app;
    }

    // An account counts as new if a bbmdn is available
    static boolean isNewAccount() {
        String bbmdn = null;
        try {
            bbmdn = IDS.ids_get_bbmdn();
        } catch (final Exception e) {
            AppLogger.logError(e, "Error getting bbmdn checking if account is new");
        }
        return bbmdn != null && bbmdn.length() != 0;
    }
}
