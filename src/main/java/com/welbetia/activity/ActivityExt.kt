package com.welbetia.activity;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Only API 23 and above reach the lookup; older versions do nothing.
 */
fun Activity.initContentView() {
    // From M on, the content view is looked up; the result is not used
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        findViewById<View>(android.R.id.content)

    }
}
