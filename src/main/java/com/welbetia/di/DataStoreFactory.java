/*
 * Builds a TimeInAppTracker from an AnalyticsTracker supplied by another provider. The caller
 * builds it through create() and asks get() for a tracker, which is built anew from the provider's
 * current AnalyticsTracker.
 */
package com.welbetia.di;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.network.TimeInAppTracker;

/**
 * Produces a TimeInAppTracker, not a DataStore. Each get() call reads the AnalyticsTracker from its
 * provider and passes it to provideTimeInAppTracker; nothing is cached.
 */
public final class DataStoreFactory implements dagger.internal.Factory<TimeInAppTracker> {
    private final AppModule module;
    private final javax.inject.Provider<AnalyticsTracker> analyticsTrackerProvider;

    /**
     * The asserts run only when Java assertions are enabled; otherwise a null argument is stored
     * as is.
     */
    private DataStoreFactory(AppModule module, javax.inject.Provider<AnalyticsTracker> analyticsTrackerProvider) {
        assert module != null;
        this.module = module;
        assert analyticsTrackerProvider != null;
        this.analyticsTrackerProvider = analyticsTrackerProvider;
    }

    @Override
    public final TimeInAppTracker get() {
        // checkNotNull throws a NullPointerException carrying this message if the module method
        // returns null, so callers never receive null.
        return (TimeInAppTracker) dagger.internal.Preconditions.checkNotNull(AppModule.provideTimeInAppTracker((AnalyticsTracker) this.analyticsTrackerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * The module is stored, but get() calls the static AppModule method directly.
     */
    public static dagger.internal.Factory<TimeInAppTracker> create(AppModule module, javax.inject.Provider<AnalyticsTracker> analyticsTrackerProvider) {
        return new DataStoreFactory(module, analyticsTrackerProvider);
    }
}
