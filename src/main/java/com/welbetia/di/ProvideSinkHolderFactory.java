/*
 * Builds a new SinkHolder around an AnalyticsLogger fetched from its provider on each get.
 */
package com.welbetia.di;

import com.welbetia.analytics.SinkHolder;
import com.welbetia.analytics2.AnalyticsLogger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideSinkHolderFactory implements Factory<SinkHolder> {

    private final AppModule module;
    /**
     * Yields the AnalyticsLogger passed to provideSinkHolder, asked once per get; whether holders
     * share a logger depends on this provider's scope.
     */
    private final Provider<AnalyticsLogger> moduleArgProvider;

    @Override
    public final SinkHolder get() {
        // A null SinkHolder makes checkNotNull throw NullPointerException with the message shown.
        return (SinkHolder) Preconditions.checkNotNull(AppModule.provideSinkHolder(this.moduleArgProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideSinkHolderFactory(AppModule module,
                                     Provider<AnalyticsLogger> moduleArgProvider) {
        assert module != null;
        this.module = module;
        assert moduleArgProvider != null;
        this.moduleArgProvider = moduleArgProvider;
    }

    public static Factory<SinkHolder> create(AppModule module,
                                             Provider<AnalyticsLogger> moduleArgProvider) {
        return new ProvideSinkHolderFactory(module, moduleArgProvider);
    }
}
