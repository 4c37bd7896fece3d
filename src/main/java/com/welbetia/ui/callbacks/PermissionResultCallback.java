package com.welbetia.ui.callbacks;

/**
 * Told the user's answer to a permission request the screen made (the arguments of
 * Activity.onRequestPermissionsResult).
 */
public interface PermissionResultCallback {
    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
