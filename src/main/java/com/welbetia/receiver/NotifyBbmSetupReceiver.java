package com.welbetia.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;

import java.util.Date;

/**
 * Helps start a timer if it has not yet been set, and notifies the user if they have not yet done BBM setup.
 */
public final class NotifyBbmSetupReceiver extends BroadcastReceiver {
    /**
     * Check whether we have run BBM setup yet; if not, the time at which we'd like to do so; and schedule things appropriately
     * @param context the application context
     */
    public static void checkSetupNotification(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("notify_setup_bbm_done", false)) {
            AppLogger.logDebug("NotifyBbmSetupReceiver.checkNotifyBbmSetup: setup already done");

            return;
        }

        long notifyTime = prefs.getLong("notify_setup_bbm_timestamp", 0);
        final long now = System.currentTimeMillis();
        // 0 is the default for an unset time; a stored target is kept, so repeated calls do not
        // push the notification further out.
        if(notifyTime <= 0) {
            // Notify ten days from now
            notifyTime = 864000000L + now;
            AppLogger.logDebug("NotifyBbmSetupReceiver.checkNotifyBbmSetup: set new time for " + new Date(notifyTime));
            prefs.edit().putLong("notify_setup_bbm_timestamp", notifyTime).apply();
        }

        // This also covers a target that passed before this call, so the notification is shown
        // immediately instead of scheduling an alarm in the past.
        if(notifyTime <= now) {
            AppLogger.logDebug("NotifyBbmSetupReceiver.checkNotifyBbmSetup: notify time already passed notifyTime=" +
                    new Date(notifyTime)+" ms="+notifyTime+" now="+now);

            Alaska.getNotificationManager().postSetupNotification();
        } else {
            // Set an alarm at the notify time

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent();
            intent.setClass(context, NotifyBbmSetupReceiver.class);
            // Request code 0 with the same explicit intent yields an equal PendingIntent on every
            // call, so set() replaces any pending alarm rather than adding another.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            // An RTC alarm does not wake the device; the broadcast is delivered when the device
            // next wakes.
            alarmManager.set(AlarmManager.RTC, notifyTime, pi);

            AppLogger.logDebug("NotifyBbmSetupReceiver.checkNotifyBbmSetup: set alarm for " + new Date(notifyTime)+
                    " notifyTime="+notifyTime+" now="+now+" delay="+(notifyTime - now)+
                    " pendingIntent="+pi+" intent="+intent);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("notify_setup_bbm_done", false)) {

            // Setup was completed while the alarm was pending; nothing to do.
            AppLogger.logDebug("NotifyBbmSetupReceiver.onReceive: setup was already done while waiting for alarm, nothing to do");

            return;
        }

        // The alarm fires once and is not rescheduled here.
        Alaska.getNotificationManager().postSetupNotification();
    }
}
