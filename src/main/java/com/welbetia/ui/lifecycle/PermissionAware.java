package com.welbetia.ui.lifecycle;

/**
 * An activity that hands the results of its permission requests on.
 */
public interface PermissionAware {

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
