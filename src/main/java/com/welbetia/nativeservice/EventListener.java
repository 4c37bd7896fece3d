package com.welbetia.nativeservice;

/**
 * Receives the messages that the service sends. The code names its two methods in several ways;
 * a listener overrides one name of each, and the service calls onEvent and onResync, which reach
 * the overridden one.
 */
public interface EventListener {
    /**
     * Called on the scheduler's thread for every message the service sends.
     */
    default void onEvent(ServiceMessage message) {
        onMessage(message);
    }

    default void onMessage(ServiceMessage message) {
        onServiceMessage(message);
    }

    default void onServiceMessage(ServiceMessage message) {
    }

    /**
     * Called when the service came up again, so what was read before may be stale.
     */
    default void onResync() {
        onServiceRefresh();
    }

    default void onServiceRefresh() {
        onServiceStopped();
    }

    default void onServiceStopped() {
        onComplete();
    }

    default void onComplete() {
        onClosed();
    }

    default void onClosed() {
        onReady();
    }

    default void onReady() {
        onReset();
    }

    default void onReset() {
    }
}
