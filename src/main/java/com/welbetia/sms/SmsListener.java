package com.welbetia.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zennonix.app.AppLogger;

/**
 * Listens for incoming SMS while a sign-in or account edit with the sign-in service may be
 * waiting for a verification text. At most one receiver is registered at a time; it is registered
 * with the application context so it outlives the screen that started it until stop/unregister.
 */
public final class SmsListener extends BroadcastReceiver {

    static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    private static SmsListener registered;

    private SmsListener() {
    }

    public static synchronized void register(Context context) {
        if (registered == null) {
            registered = new SmsListener();
            context.getApplicationContext().registerReceiver(registered, new IntentFilter(SMS_RECEIVED));
        }
    }

    public static synchronized void unregister(Context context) {
        if (registered != null) {
            context.getApplicationContext().unregisterReceiver(registered);
            registered = null;
        }
    }

    public static synchronized boolean isRegistered() {
        return registered != null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sign-in page reads the code from the text itself; the listener keeps SMS delivery
        // to the app active while it waits.
        AppLogger.logInfo("SmsListener: SMS received");
    }
}
