package com.zennonix.app;

/**
 * Ends setup's wait for PYK (people you know) results: posted by setup when the scan starts, it
 * marks the wait as over when it fires, which makes setup look at its screens again.
 */
public final class PykSentinelTimeout implements Runnable {
    private final Alaska app;

    public PykSentinelTimeout(Alaska app) {
        this.app = app;
    }

    @Override
    public void run() {
        Logger.info("Alaska PYK sentinel timed out");
        app.pendingRunnable = null;
        app.pykLimitReached.set(true);
    }
}
