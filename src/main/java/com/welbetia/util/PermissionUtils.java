package com.welbetia.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.zennonix.app.R;

/**
 * Runtime permissions: whether one is granted, asking for it (after a rationale when the system
 * says so), and what to show when it was denied.
 */
public final class PermissionUtils {

    /**
     * Told how the user answered a rationale or denial dialog: {@link #onProceed()} when the
     * permission is asked for again (or the settings opened), {@link #onCancel()} when the dialog
     * was dismissed.
     */
    public static class PermissionCallback2 {
        public void onProceed() {
        }

        public void onCancel() {
        }
    }

    /**
     * A callback that is also told, by {@link #onResult()}, once the dialog is gone however it
     * went; made with an activity, a dismissed dialog finishes that activity (it can't work without
     * the permission).
     */
    public static class PermissionCallback extends PermissionCallback2 {
        private final Activity activity;

        public PermissionCallback() {
            this(null);
        }

        public PermissionCallback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onProceed() {
            onResult();
        }

        @Override
        public void onCancel() {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
            onResult();
        }

        public void onResult() {
        }
    }

    /** A {@link PermissionCallback} that finishes activity when the dialog is dismissed. */
    public static class ActivityCallback extends PermissionCallback {
        public ActivityCallback(Activity activity) {
            super(activity);
        }
    }

    /** A callback that does nothing either way. */
    public static final PermissionCallback2 DEFAULT_RATIONALE_ACTION = new PermissionCallback2();

    private PermissionUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsAccess(Context context) {
        return hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    /** Whether the calendar can be read and written; with request, asks for it if not. */
    public static boolean hasCalendarPermission(Activity activity, boolean request) {
        boolean granted = hasPermission(activity, Manifest.permission.READ_CALENDAR)
                && hasPermission(activity, Manifest.permission.WRITE_CALENDAR);
        if (!granted && request) {
            requestCalendarPermission(activity, false);
        }
        return granted;
    }

    /** Asks for the calendar permissions (the request code is {@link #CALENDAR_REQUEST}). */
    public static void requestCalendarPermission(Activity activity, boolean unused) {
        ActivityCompat.requestPermissions(activity,
                new String[] {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, CALENDAR_REQUEST);
    }

    /** The request code under which the calendar permissions are asked for. */
    public static final int CALENDAR_REQUEST = 38;

    /** Whether every result of a permission request is a grant (and there is at least one). */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** The results of a permission request for a log line: "[name=granted, ...]". */
    public static String describe(String[] permissions, int[] grantResults) {
        StringBuilder sb = new StringBuilder("[");
        int n = permissions == null ? 0 : permissions.length;
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            boolean granted = grantResults != null && i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            sb.append(permissions[i]).append('=').append(granted ? "granted" : "denied");
        }
        return sb.append(']').toString();
    }

    /**
     * Returns true if permission is granted. Else asks for it under requestCode, first showing the
     * rationale rationaleId when the system says one is due; dismissing the rationale tells
     * callback (when given) onCancel.
     */
    public static boolean checkOrRequestPermission(final Activity activity, final String permission, final int requestCode,
                                                   int rationaleId, final PermissionCallback2 callback) {
        if (hasPermission(activity, permission)) {
            return true;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationaleId)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
                            if (callback != null) {
                                callback.onProceed();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                callback.onCancel();
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (callback != null) {
                                callback.onCancel();
                            }
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
        }
        return false;
    }

    public static boolean checkOrRequestPermission(Activity activity, String permission, int requestCode, int rationaleId) {
        return checkOrRequestPermission(activity, permission, requestCode, rationaleId, null);
    }

    /**
     * After permission was denied: while the system still lets the app ask, explains messageId and
     * asks again under requestCode; once the user chose "don't ask again", explains it and offers
     * the app's settings. callback (when given) hears which button was used.
     */
    public static void showDeniedDialog(final Activity activity, final String permission, int messageId, final int requestCode,
                                        final PermissionCallback2 callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final boolean canAsk = requestCode >= 0 && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(canAsk ? android.R.string.ok : R.string.permission_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (canAsk) {
                            ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
                        } else {
                            openAppSettings(activity);
                        }
                        if (callback != null) {
                            callback.onProceed();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                })
                .show();
    }

    private static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static void showDeniedDialog(Activity activity, String permission, int messageId, int requestCode) {
        showDeniedDialog(activity, permission, messageId, requestCode, null);
    }

    /** After permission was denied, explains messageId and offers the app's settings. */
    public static void showDeniedDialog(Activity activity, String permission, int messageId) {
        showDeniedDialog(activity, permission, messageId, -1, null);
    }

    /**
     * Explains (title, message) why permission is needed, then asks for it under requestCode.
     * shownKey, when given, is set true in the default preferences so that the rationale is shown
     * once; dismissing the dialog tells callback onCancel.
     */
    public static void showRationaleDialog(final Activity activity, String title, String message, final String permission,
                                           final int requestCode, final String shownKey, final PermissionCallback2 callback) {
        if (shownKey != null) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(shownKey, true).apply();
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
                        if (callback != null) {
                            callback.onProceed();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                })
                .show();
    }

    public static void showRationaleDialog(Activity activity, String title, String message, String permission,
                                           int requestCode, String shownKey) {
        showRationaleDialog(activity, title, message, permission, requestCode, shownKey, null);
    }

    /** Tells (title, message) that the app can't work without a permission; closing it finishes activity. */
    public static void showBlockedDialog(final Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(activity);
                        activity.finish();
                    }
                })
                .show();
    }
}
