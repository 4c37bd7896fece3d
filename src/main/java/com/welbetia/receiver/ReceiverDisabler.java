package com.welbetia.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.zennonix.app.AppLogger;

/**
 * Disables some of the app's broadcast receivers.
 */
public final class ReceiverDisabler {
    /**
     * Checks the setup notification, then disables the time zone, network, connectivity and boot receivers
     * @param context application context
     */
    public static void disableReceivers(final Context context) {
        // To show the setup notification
        NotifyBbmSetupReceiver.checkSetupNotification(context);

        // Disable some receivers. Notification pending intent receivers stay enabled.
        ComponentName locationTimeZoneChangedReceiver = new ComponentName(context, LocationTimeZoneChangedReceiver.class);
        ComponentName networkChangeMonitor = new ComponentName(context, NetworkChangeMonitor.class);
        ComponentName connectivityChangeReceiver = new ComponentName(context, ConnectivityChangeReceiver.class);
        ComponentName bootCompletedReceiver = new ComponentName(context, BootCompletedReceiver.class);
        // BootCompletedReceiver calls this method and then kills its own process.
        PackageManager pm = context.getPackageManager();

        AppLogger.logInfo("AppKillingBroadcastReceiver disabling broadcast receivers");
        // DONT_KILL_APP keeps the calling process alive; the disabled state persists across
        // restarts until re-enabled, so these receivers stop getting broadcasts.
        pm.setComponentEnabledSetting(locationTimeZoneChangedReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(networkChangeMonitor, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(connectivityChangeReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(bootCompletedReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
