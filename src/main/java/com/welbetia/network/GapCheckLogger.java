package com.welbetia.network;

import com.zennonix.app.AppLogger;

/**
 * Only logs each timer emission; the emitted value is ignored.
 */
final class GapCheckLogger<T> implements b.b.d.f_2 {
    public static final GapCheckLogger INSTANCE = new GapCheckLogger<>();

    @Override
    public final void a(Object it) {
        AppLogger.logDebug("Check gap on Activity Paused");
    }
}
