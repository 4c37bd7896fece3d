package com.welbetia.analytics;

/**
 * Holds one AnalyticsTracker, fixed at construction because the field is final.
 */
public final class FabricEventHolder {
    public final AnalyticsTracker fabricEvent;

    public FabricEventHolder(AnalyticsTracker analyticsTracker) {
        this.fabricEvent = analyticsTracker;
    }
}
