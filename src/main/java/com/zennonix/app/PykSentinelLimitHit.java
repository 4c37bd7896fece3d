/*
 * Posted task that marks the PYK limit as reached on the shared Alaska instance and clears its
 * pendingRunnable.
 */
package com.zennonix.app;

public final class PykSentinelLimitHit implements Runnable {
    final Alaska alaska;

    public PykSentinelLimitHit(Alaska alaska) {
        this.alaska = alaska;
    }

    @Override
    public final void run() {
        // The flag is set before the pending task is cleared.
        alaska.pykLimitReached.set(true);
        alaska.pendingRunnable = null;
        Logger.info("Alaska PYK sentinel limit hit");
    }
}
