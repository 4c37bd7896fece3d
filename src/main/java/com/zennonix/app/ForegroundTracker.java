package com.zennonix.app;

/**
 * Whether a conversation screen is in the foreground; the conversation screen clears it when it
 * pauses.
 */
public final class ForegroundTracker {
    private static final ForegroundTracker instance = new ForegroundTracker();

    private volatile boolean active;

    private ForegroundTracker() {
    }

    public static ForegroundTracker getInstance() {
        return instance;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
