/*
 * Posted with a delay to mark the FQDN as fetched, so setup stops holding the pending screen once
 * the wait has run out.
 */
package com.welbetia.setup;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;

final class BlockingTimeout implements Runnable {
    final SetupManager manager;

    BlockingTimeout(SetupManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Alaska.getSettings().setHasFetchedFqdn();
        AppLogger.logDebug("set setHasFetchedFQDN, exit blocking");
    }

}
