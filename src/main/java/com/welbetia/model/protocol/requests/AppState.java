package com.welbetia.model.protocol.requests;

/**
 * The app's state as the core is told it.
 */
public final class AppState {

    /**
     * Visible: the app came to the foreground.
     */
    public enum Phase {
        Visible
    }

    private AppState() {
    }
}
