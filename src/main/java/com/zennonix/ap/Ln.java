package com.zennonix.ap;

import android.util.Log;

/**
 * The log of the platform layer: {@link #a} for warnings, {@link #b} for notable events,
 * {@link #c} for details.
 */
final class Ln {

    private static final String TAG = "Platform";

    private Ln() {
    }

    static void a(String message) {
        Log.w(TAG, message);
    }

    static void b(String message) {
        Log.i(TAG, message);
    }

    static void c(String message) {
        Log.d(TAG, message);
    }
}
