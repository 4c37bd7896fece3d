/*
 * Keeps the native stack alive by using an exact or inexact wake-up alarm whose broadcast makes a
 * receiver call the native send_keep_alive. It also turns screen on/off, power save and doze
 * broadcasts into Platform.setProcessState calls. Platform.start calls registerBroadcastReceivers
 * and Platform.stop calls unregisterBroadcastReceivers. The receivers live in static fields so
 * that the unregister step can find the same objects later. The alarm, power save and doze methods
 * take their context from Platform.getContext, so they rely on start having run first.
 */
package com.zennonix.ap;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PlatformAlarmManager {

    /**
     * The request code and action are used together by getPendingIntent, so the PendingIntent
     * built in cancelKeepAliveAlarm matches the one scheduled.
     */
    private static final int ALARM_RESULT_CODE = 2213;// 0x8A5
    private static final String ACTION_PLATFORM_WAKEUP_ALARM = "com.zennonix.ap.ACTION_PLATFORM_WAKEUP_ALARM";
    /**
     * Name of a PowerManager constant that is read by reflection rather than referenced directly.
     */
    private static final String ACTION_DEVICE_IDLE_MODE_CHANGED_FIELD = "ACTION_DEVICE_IDLE_MODE_CHANGED";

    /* BroadcastReceiver for screen actions, used to put MSDP in background
       when screen is turned off and in foreground when turned on.
    */
    private static BroadcastReceiver mScreenActionBR = null;
    /**
     * Each receiver field is null until registered and is reset to null once its unregister
     * succeeds.
     */
    private static BroadcastReceiver mPlatformWakeUpBR = null;
    private static BroadcastReceiver mPowerManagerBR = null;

    /**
     * Cancel existing alarm
     */
    public static void cancelKeepAliveAlarm() {
        Context context = Platform.getContext();
        // A null PendingIntent means getBroadcast failed, and the cancel is then skipped.
        PendingIntent pendingIntent = getPendingIntent(context);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Cancels both the pending alarm and the PendingIntent itself, so a later
            // getPendingIntent builds a fresh one.
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    /**
     * Set alarm to expire in delaySeconds.  Alarm triggers a keep-alive when it expires
     *
     * @param delaySeconds The number of seconds until the alarm expires (if positive)
     */
    public static void scheduleKeepAliveAlarm(int delaySeconds) {
        Ln.d("Scheduling timer ACTION_PLATFORM_WAKEUP_ALARM for " + delaySeconds + " s");

        // A delay of zero or less only logs and leaves any existing alarm as it was.
        if (delaySeconds > 0) {
            Context context = Platform.getContext();
            PendingIntent pendingIntent = getPendingIntent(context);
            if (pendingIntent != null) {
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // For a delay of 30 the target is elapsedRealtime() + 30000 ms. The product is int
                // arithmetic done before widening, so it is exact only up to 2147483 seconds.
                long alarmExpirationTimeInElapsedRealTime = SystemClock.elapsedRealtime() + delaySeconds * 1000;
                boolean accurateAlarmScheduled = false;

                // Exact scheduling is supported from API 19
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        // setExact is looked up by reflection. Any failure here falls through to
                        // the inexact set call below.
                        Method method = AlarmManager.class.getMethod("setExact", int.class, long.class, PendingIntent.class);
                        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and
                        // wakes the device when the alarm fires.
                        method.invoke(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmExpirationTimeInElapsedRealTime
                            , pendingIntent);
                        accurateAlarmScheduled = true;
                    } catch (Exception e) {
                    }
                }
                if (!accurateAlarmScheduled) {
                    // Inaccurate scheduling for devices with API < 19 or exact scheduling failed (API 19 < )
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmExpirationTimeInElapsedRealTime, pendingIntent);
                }
            }
        }
    }

    private static PendingIntent getPendingIntent(Context context) {
        PendingIntent pendingIntent = null;
        try {
            // FLAG_ONE_SHOT lets the PendingIntent be sent only once. A thrown exception is logged
            // and turned into a null return, which callers check for.
            pendingIntent = PendingIntent.getBroadcast(context, ALARM_RESULT_CODE, new Intent(ACTION_PLATFORM_WAKEUP_ALARM),
                    PendingIntent.FLAG_ONE_SHOT);
        } catch (Exception x) {
            Ln.w("Failed to get intent, " + x);
        }
        return pendingIntent;
    }

    public static void registerBroadcastReceivers(Context context) {
        Ln.d("Registering broadcast receivers for platform KA");
        // One screen receiver object is registered for both screen-on and screen-off.
        mScreenActionBR = createScreenBroadcastReceiver();
        registerScreenBroadcastReceiver(context, mScreenActionBR);

        mPlatformWakeUpBR = createPlatformWakeUpAlarmReceiver();
        registerBroadcastReceiver(context, mPlatformWakeUpBR, ACTION_PLATFORM_WAKEUP_ALARM);

        // Reset first so that on devices below Lollipop there is no power receiver for the
        // unregister step to touch.
        mPowerManagerBR = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPowerManagerBR = createPowerManagerBroadcastReceiver();
            registerBroadcastReceiver(context, mPowerManagerBR, PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Power manager has a new intent for M version for doze mode entering and exiting
                try {
                    // On M and later the same power receiver also listens for the doze action,
                    // which is read from PowerManager by reflection. If that lookup fails, doze
                    // changes are simply not delivered.
                    Field field = PowerManager.class.getField(ACTION_DEVICE_IDLE_MODE_CHANGED_FIELD);
                    String action = (String)field.get(null);
                    registerBroadcastReceiver(context, mPowerManagerBR, action);
                } catch (Exception e) {
                }
            }
        }
    }

    public static void unregisterBroadcastReceivers(Context context) {
        // Unregister broadcast receivers
        unregisterScreenBroadcastReceiver(context);
        unregisterPlatformWakeUpBroacastReceiver(context);
        unregisterPowerManagerBroadcastReceiver(context);
    }

    /**
     * Power save mode counts as active only when it blocks the active network.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isPowerSaveModeActive() {
        // Returns true only when power save mode is on and the active network's detailed state is
        // BLOCKED. Power save with an unblocked network returns false, as does any exception, such
        // as a null context before start.
        boolean isPwrSavingActive = false;
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Context context = Platform.getContext();
                PowerManager powerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                if (powerMgr.isPowerSaveMode()) {
                    ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
                        Ln.d("Network blocked due to power save mode");
                        isPwrSavingActive = true;
                    }
                }
            }
        } catch (Exception x) {
            Ln.i("Failed to get power save mode state");
        }
        return isPwrSavingActive;
    }

    /// Uses isDeviceIdleMode through reflection
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isDozeModeActive() {
        // The reflective isDeviceIdleMode result is used only when it is non-null. A null result
        // or any exception leaves the answer false.
        boolean isInDozeMode = false;
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Context context = Platform.getContext();
                PowerManager powerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                Method method = PowerManager.class.getMethod("isDeviceIdleMode");
                Object ret = method.invoke(powerMgr);
                if (ret != null) {
                    isInDozeMode = (Boolean)ret;
                }
            }
        } catch (Exception x) {
            Ln.i("Failed to get doze mode state");
        }
        return isInDozeMode;
    }

    private static void unregisterPowerManagerBroadcastReceiver(Context context) {
        try {
            // The field is cleared only after a successful unregister. If the call throws, the
            // field keeps the receiver.
            if (mPowerManagerBR != null) {
                context.unregisterReceiver(mPowerManagerBR);
                mPowerManagerBR = null;
            }
        } catch (Exception x) {
            Ln.i("Unregister of broadcast receivers failed-3");
        }
    }

    private static void unregisterScreenBroadcastReceiver(Context context) {
        try {
            if (mScreenActionBR != null) {
                context.unregisterReceiver(mScreenActionBR);
                mScreenActionBR = null;
            }
        } catch (Exception x) {
            Ln.i("Unregister of broadcast receivers failed-2");
        }
    }

    private static void unregisterPlatformWakeUpBroacastReceiver(Context context) {
        try {
            if (mPlatformWakeUpBR != null) {
                context.unregisterReceiver(mPlatformWakeUpBR);
                mPlatformWakeUpBR = null;
            }
        } catch (Exception x) {
            Ln.i("Unregister of broadcast receivers failed-1");
        }
    }

    private static void registerBroadcastReceiver(Context context, BroadcastReceiver broadcastReceiver, String actionName) {
        // Builds a filter matching exactly one action.
        IntentFilter filter = new IntentFilter(actionName);
        context.registerReceiver(broadcastReceiver, filter);
    }

    private static BroadcastReceiver createScreenBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    // Any action other than screen-off is treated as active. For screen-off,
                    // setProcessState may still turn inactive into INACTIVE_NO_NETWORK.
                    Platform.setProcessState(action.equals(Intent.ACTION_SCREEN_OFF) ? Platform.PROCESS_STATE_INACTIVE
                        : Platform.PROCESS_STATE_ACTIVE);
                }
            }
        };
    }

    private static void registerScreenBroadcastReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        // Two separate registrations with one-action filters each, so the receiver sees both
        // broadcasts.
        context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    private static BroadcastReceiver createPowerManagerBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    PowerManager powerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                    try {
                        // A power save change maps straight to INACTIVE_NO_NETWORK or ACTIVE,
                        // without the blocked-network check that isPowerSaveModeActive applies.
                        if (action.equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                            if (powerMgr.isPowerSaveMode()) {
                                Ln.i("Power save mode enabled");
                                Platform.setProcessState(Platform.PROCESS_STATE_INACTIVE_NO_NETWORK);
                            } else {
                                Ln.i("Power save mode disabled");
                                Platform.setProcessState(Platform.PROCESS_STATE_ACTIVE);
                            }
                        }
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The doze action name is fetched again on every broadcast and
                            // compared with the incoming action. Any exception in this receiver is
                            // swallowed.
                            Field field = PowerManager.class.getField(ACTION_DEVICE_IDLE_MODE_CHANGED_FIELD);
                            String fieldValue = (String)field.get(null);
                            if (fieldValue != null) {
                                if (action.equals(fieldValue)) {
                                    if (isDozeModeActive()) {
                                        Ln.i("In doze mode");
                                        Platform.setProcessState(Platform.PROCESS_STATE_INACTIVE_NO_NETWORK);
                                    } else {
                                        Ln.i("Not in doze mode");
                                        Platform.setProcessState(Platform.PROCESS_STATE_ACTIVE);
                                    }
                                }
                            }
                        }
                    } catch (Exception x) {
                    }
                }
            }
        };
    }

    private static BroadcastReceiver createPlatformWakeUpAlarmReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                String action = intent.getAction();
                // Only the wake-up action triggers a keep-alive. This receiver does not re-arm the
                // alarm; another alarm exists only after scheduleKeepAliveAlarm is called again.
                if (action != null && action.equals(ACTION_PLATFORM_WAKEUP_ALARM)) {
                    send_keep_alive();
                }
            }
        };
    }

    /**
     * Native call that sends the keep-alive, reached only through the wake-up alarm receiver.
     */
    private static native void send_keep_alive();
}
