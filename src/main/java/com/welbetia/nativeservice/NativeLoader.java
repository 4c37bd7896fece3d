package com.welbetia.nativeservice;

import android.content.Context;

/**
 * Makes the messaging core available to the process before the first model talks to it. The core
 * in use runs in this process's Java code, so there is no library to load; loading is recorded
 * once.
 */
public final class NativeLoader {
    private static boolean loaded = false;

    private NativeLoader() {
    }

    public static synchronized void load(Context context) {
        loaded = true;
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }
}
