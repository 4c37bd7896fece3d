package com.welbetia.analytics;

/**
 * Holds one AnalyticsTracker, fixed at construction because the field is final.
 */
public final class FabricEventHolder {
    public final AnalyticsTracker fabricEvent;
    /** The same tracker, under the name the invite screens read. */
    public final AnalyticsTracker tracker;

    public FabricEventHolder(AnalyticsTracker analyticsTracker) {
        this.fabricEvent = analyticsTracker;
        this.tracker = analyticsTracker;
    }
}
