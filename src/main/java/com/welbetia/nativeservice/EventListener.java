package com.welbetia.nativeservice;

/**
 * Receives the messages that the service sends.
 */
public interface EventListener {
    /**
     * Called on the scheduler's thread for every message the service sends.
     */
    void onEvent(ServiceMessage message);

    /**
     * Called when the service came up again, so what was read before may be stale.
     */
    default void onResync() {
    }
}
