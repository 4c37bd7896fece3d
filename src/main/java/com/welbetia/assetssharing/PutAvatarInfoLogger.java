/*
 * Logs the outcome of the avatar info update as a doOnEvent consumer. A non-null Throwable is
 * logged as an error and null is logged as success; nothing else changes.
 */
package com.welbetia.assetssharing;

import com.zennonix.app.AppLogger;

final class PutAvatarInfoLogger<T> implements io.reactivex.functions.Consumer {
    public static final PutAvatarInfoLogger INSTANCE;

    @Override
    public final void accept(Object obj) {
        Throwable throwable = (Throwable) obj;
				if (throwable != null) {
					AppLogger.logError(throwable, "AssetSharingService error put avatar info", new Object[0]);
				} else {
					AppLogger.logInfo("AssetSharingService put avatar info success");
				}
    }

    PutAvatarInfoLogger() {
    }

    static {
        INSTANCE = new PutAvatarInfoLogger();
    }
}
