package com.welbetia.analytics;

import com.welbetia.analytics2.AnalyticsLogger;

/**
 * sink is package-private, so only classes in com.welbetia.analytics can read it.
 */
public final class SinkHolder {
    AnalyticsLogger sink;

    public SinkHolder(AnalyticsLogger analyticsLogger) {
        this.sink = analyticsLogger;
    }
}
