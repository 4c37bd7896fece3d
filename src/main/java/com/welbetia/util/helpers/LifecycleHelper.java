package com.welbetia.util.helpers;

import android.os.SystemClock;

/**
 * Remembers when the screen holding it was last paused.
 */
public class LifecycleHelper {

    private long pausedAt = -1L;

    public void pause() {
        pausedAt = SystemClock.elapsedRealtime();
    }
}
