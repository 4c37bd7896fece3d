/*
 * Logs a debug line when the pause gap timer fires, before the elapsed handler runs.
 */
package com.welbetia.network;

import com.zennonix.app.AppLogger;

final class GapCheckLogger<T> implements io.reactivex.functions.Consumer {
    public static final GapCheckLogger INSTANCE = new GapCheckLogger<>();

    @Override
    public final void accept(Object it) {
        AppLogger.logDebug("Check gap on Activity Paused");
    }
}
