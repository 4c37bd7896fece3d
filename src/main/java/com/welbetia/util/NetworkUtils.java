/*
 * Reads the active network from the connectivity service and sorts it into a coarse connection
 * type. Also turns the telephony service's operator code into "MCC:MNC" form. refresh caches the
 * latest type in a static field shared by the whole class and can log it. The rest records the
 * phone state permission choice in default preferences and shows the no-network message as a toast
 * or a dialog.
 */
package com.welbetia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * The device's network connection: whether there is one, of which kind, the operator.
 */
public final class NetworkUtils {

    /** The kind of connection the device has. */
    public enum ConnectionType {
        NONE,
        WIFI,
        MOBILE_2G,
        MOBILE_3G,
        MOBILE_4G,
        OTHER
    }

    private static final String TAG = "NetworkUtils";
    private static final String PREF_PHONE_STATE_GRANTED = "phone_state_granted";

    /** The connection type found by the last {@link #refresh}. */
    private static ConnectionType lastConnectionType = ConnectionType.NONE;

    private NetworkUtils() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service gives null, which the callers treat as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static ConnectionType getConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but isn't connected yet (still connecting, for example) counts as
        // NONE, the same as having none.
        if (info == null || !info.isConnected()) {
            return ConnectionType.NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectionType.WIFI;
        }
        // Any non-mobile type other than Wi-Fi, such as Ethernet, is reported as OTHER.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return ConnectionType.OTHER;
        }
        // For mobile networks the subtype decides the generation. Only the five older radio types
        // listed count as 2G, and only LTE counts as 4G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return ConnectionType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return ConnectionType.MOBILE_4G;
            // Every other mobile subtype, including unknown or newer ones, falls through to 3G.
            default:
                return ConnectionType.MOBILE_3G;
        }
    }

    /** The network operator as "MCC:MNC" ("310:260"), or "" when there is none. */
    public static String getMccMnc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        // Anything shorter than four characters can't hold a three-digit MCC plus an MNC, so it
        // gives "". After the check, "23415" splits into "234" and "15" and becomes "234:15".
        if (TextUtils.isEmpty(operator) || operator.length() < 4) {
            return "";
        }
        return operator.substring(0, 3) + ":" + operator.substring(3);
    }

    /** Records whether the phone state permission was granted. */
    public static void setPhoneStateGranted(Context context, boolean granted) {
        // apply writes the flag in the background and returns without waiting.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_PHONE_STATE_GRANTED, granted).apply();
    }

    /** Reads the connection again; with log, writes it to the log. */
    public static void refresh(Context context, boolean log) {
        // Each call overwrites the cached type, so it holds only the result of the most recent
        // refresh.
        lastConnectionType = getConnectionType(context);
        if (log) {
            Log.i(TAG, "Connection: " + lastConnectionType);
        }
    }

    /** Tells the user there is no network connection. */
    public static void showNotConnected(Activity activity) {
        // The same string resource backs both the toast here and the dialog below.
        UiUtils.showToast(activity, activity.getString(com.zennonix.app.R.string.network_unavailable));
    }

    public static void showNetworkUnavailableDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(com.zennonix.app.R.string.network_unavailable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
