package com.welbetia.ui.permission;

/**
 * Hears the result of one runtime permission request made by a screen.
 */
public interface PermissionListener {

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
