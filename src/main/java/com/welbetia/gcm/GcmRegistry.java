package com.welbetia.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * The device's push (GCM) registration. Push needs Google Play services on the device; without
 * them isAvailable is false and no token is ever held. The token, once registered, is kept in
 * the app's preferences.
 */
public final class GcmRegistry {
    private static GcmRegistry instance;
    private final Context context;

    private GcmRegistry(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new GcmRegistry(context);
        }
        return instance;
    }

    /**
     * Whether Google Play services are installed, which push needs.
     */
    public static boolean isAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The registration token; null until one was registered.
     */
    public String getToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("gcm_registration_token", null);
    }
}
