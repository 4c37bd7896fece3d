package com.welbetia.ui.lifecycle;

/**
 * Handles the result of the permission request made with one request code.
 */
public interface PermissionResultHandler {

    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}
