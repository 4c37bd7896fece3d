package com.welbetia.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zennonix.app.R;

/**
 * Whether the device can give its location, and asking the user to turn location on.
 */
public final class LocationUtil {

    /** Told the outcome of asking for the location. */
    public static class LocationCallback {
        public void onLocationFound(Location location) {
        }

        public void onLocationFailed() {
        }

        /**
         * Asks the device for one fresh location: onLocationFound gets it, or onLocationFailed
         * when none came within timeoutMillis (or no provider can give one).
         */
        public void request(Context context, int timeoutMillis) {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            final boolean[] done = new boolean[1];
            final android.location.LocationListener listener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (!done[0]) {
                        done[0] = true;
                        handler.removeCallbacksAndMessages(null);
                        onLocationFound(location);
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            android.location.Criteria criteria = new android.location.Criteria();
            criteria.setAccuracy(android.location.Criteria.ACCURACY_FINE);
            String provider = manager == null ? null : manager.getBestProvider(criteria, true);
            if (provider == null) {
                onLocationFailed();
                return;
            }
            try {
                manager.requestSingleUpdate(provider, listener, android.os.Looper.getMainLooper());
            } catch (SecurityException e) {
                onLocationFailed();
                return;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!done[0]) {
                        done[0] = true;
                        manager.removeUpdates(listener);
                        onLocationFailed();
                    }
                }
            }, timeoutMillis);
        }
    }

    private LocationUtil() {
    }

    /** Whether a location provider (GPS or network) is on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Whether the location can be had: a provider is on and the permission granted. */
    public static boolean isLocationAvailable(Context context) {
        return isLocationEnabled(context)
                && (PermissionUtils.hasPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionUtils.hasPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    /** Asks to turn location on; the OK button runs onEnable (with a null view) after opening the settings. */
    public static AlertDialog showLocationPrompt(final Activity activity, final View.OnClickListener onEnable) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.location_turn_on)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        if (onEnable != null) {
                            onEnable.onClick(null);
                        }
                    }
                })
                .show();
    }
}
