package com.welbetia.setup;

import com.zennonix.app.Alaska;
import com.welbetia.util.UiUtils;
import com.welbetia.util.ValueObserver;

/**
 * Holds the state of the setup flow shown to the user.
 */
public final class SetupController {

    public static final long POLL_INTERVAL_MS = UiUtils.DEFAULT_INTERVAL;

    SetupContract.View2 container;
    boolean active;
    boolean dismissed;
    boolean pending;
    boolean finished;
    long lastEventMillis;
    ValueObserver callback;
    private final int timeoutMillis;

    public SetupController() {
        timeoutMillis = 1000;
    }

    public static SetupState currentState() {
        return Alaska.getInstance().getSetupManager().screenStateValue.get().screen;
    }

    /**
     * Whether the flow was dismissed or saw an event within the last second.
     */
    public final boolean isRecentlyActive() {
        // && binds tighter than ||, so a dismissed flow counts as active on its own. A
        // lastEventMillis of 0 means no event yet and never counts as recent.
        return dismissed || lastEventMillis != 0L && System.currentTimeMillis() - lastEventMillis < 1000L;
    }

}
