/*
 * Logs sticker-pack screen visits as Fabric custom events with no properties, through the static
 * AnalyticsLogger.
 */
package com.welbetia.analytics;

import com.welbetia.analytics2.AnalyticsLogger;

public final class StickerPackLogger {
    public AnalyticsLogger sink;

    public StickerPackLogger(AnalyticsLogger analyticsLogger) {
        this.sink = analyticsLogger;
    }

    public static void logStickerPacks(String location, String stickerPack) {
        StringBuilder append = new StringBuilder("[Stickers] - ").append(location);
        // Example: location "Store" and pack "P1" give "[Stickers] - Store - Stickerpacks - P1",
        // while a null pack gives "[Stickers] - Store - Stickerpacks".
        if (stickerPack != null) {
            append.append(" - Stickerpacks - ").append(stickerPack);
        } else {
            append.append(" - Stickerpacks");
        }
        AnalyticsLogger.logCustomEvent(append.toString(), null);
    }
}
