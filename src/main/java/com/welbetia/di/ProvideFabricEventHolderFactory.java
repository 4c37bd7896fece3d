/*
 * Wraps an AnalyticsTracker fetched from its provider in a new FabricEventHolder on each get.
 */
package com.welbetia.di;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.FabricEventHolder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideFabricEventHolderFactory implements Factory<FabricEventHolder> {

    private final AppModule module;
    private final Provider<AnalyticsTracker> trackerProvider;

    @Override
    public final FabricEventHolder get() {
        // trackerProvider.get() runs once per get, so whether holders share a tracker depends on
        // that provider's scope. A null holder makes checkNotNull throw NullPointerException with
        // the message shown.
        return (FabricEventHolder) Preconditions.checkNotNull(AppModule.provideFabricEventHolder(this.trackerProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideFabricEventHolderFactory(AppModule module,
                                            Provider<AnalyticsTracker> trackerProvider) {
        assert module != null;
        this.module = module;
        assert trackerProvider != null;
        this.trackerProvider = trackerProvider;
    }

    /**
     * Static entry point, since the constructor is private. Its asserts catch a null argument only
     * when assertions are enabled.
     */
    public static Factory<FabricEventHolder> create(AppModule module,
                                                    Provider<AnalyticsTracker> trackerProvider) {
        return new ProvideFabricEventHolderFactory(module, trackerProvider);
    }
}
