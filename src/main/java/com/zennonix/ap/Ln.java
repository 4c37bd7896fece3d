package com.zennonix.ap;

import android.util.Log;

/**
 * The log of the platform layer: {@link #w} for warnings, {@link #i} for notable events,
 * {@link #d} for details.
 */
final class Ln {

    private static final String TAG = "Platform";

    private Ln() {
    }

    static void w(String message) {
        Log.w(TAG, message);
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void d(String message) {
        Log.d(TAG, message);
    }
}
