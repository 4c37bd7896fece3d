package com.welbetia.util;

/**
 * Startup work the service does once on the main thread before its monitors start: the main thread
 * scheduler the monitors post to is made here, on the main thread.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void init() {
        HandlerExecutor.getInstance();
    }
}
