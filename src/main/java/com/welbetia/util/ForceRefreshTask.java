package com.welbetia.util;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;

/**
 * The forced refresh Alaska runs some minutes after an upgrade: once the service layer is ready,
 * it asks the service layer to refresh. Until then it reports not done, so its runner tries again.
 */
public final class ForceRefreshTask implements com.welbetia.async.Task2 {
    private final Alaska alaska;

    public ForceRefreshTask(Alaska alaska) {
        this.alaska = alaska;
    }

    @Override
    public boolean run() {
        if (!Alaska.isServiceLayerReady()) {
            return false;
        }
        AppLogger.logInfo("ForceRefreshTask: refreshing the service layer after an upgrade");
        alaska.refreshKeepAlive();
        return true;
    }
}
