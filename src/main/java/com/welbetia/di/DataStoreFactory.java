package com.welbetia.di;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.network.TimeInAppTracker;

/**
 * Produces a TimeInAppTracker, not a DataStore. Each a() call reads the AnalyticsTracker from its
 * provider and passes it to provideTimeInAppTracker; nothing is cached.
 */
public final class DataStoreFactory implements a.a.b_2<TimeInAppTracker> {
    private final AppModule module;
    private final javax.a.a_2<AnalyticsTracker> analyticsTrackerProvider;

    private DataStoreFactory(AppModule module, javax.a.a_2<AnalyticsTracker> analyticsTrackerProvider) {
        assert module != null;
        this.module = module;
        assert analyticsTrackerProvider != null;
        this.analyticsTrackerProvider = analyticsTrackerProvider;
    }

    @Override
    public final TimeInAppTracker a() {
        return (TimeInAppTracker) a.a.d_2.a(AppModule.provideTimeInAppTracker((AnalyticsTracker) this.analyticsTrackerProvider.a()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static a.a.b_2<TimeInAppTracker> create(AppModule module, javax.a.a_2<AnalyticsTracker> analyticsTrackerProvider) {
        return new DataStoreFactory(module, analyticsTrackerProvider);
    }
}
