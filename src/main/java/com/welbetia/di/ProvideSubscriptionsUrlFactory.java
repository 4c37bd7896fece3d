/*
 * Supplies a URL string by resolving a SubscriptionsEndpoint and returning its get() through
 * ServiceModule.provideSubscriptionsUrl.
 */
package com.welbetia.di;

import com.welbetia.stickers.endpoints.SubscriptionsEndpoint;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The subscriptions endpoint's URL, read on every get().
 */
public final class ProvideSubscriptionsUrlFactory implements Factory<String> {
    private final ServiceModule module;
    private final Provider<SubscriptionsEndpoint> endpointProvider;

    /**
     * The asserts guard against null only when assertions are enabled.
     */
    private ProvideSubscriptionsUrlFactory(ServiceModule module, Provider<SubscriptionsEndpoint> endpointProvider) {
        assert module != null;
        this.module = module;
        assert endpointProvider != null;
        this.endpointProvider = endpointProvider;
    }

    @Override
    public String get() {
        // The endpoint is resolved and read again on every call, with nothing kept. A null URL
        // becomes a NullPointerException instead of a null String.
        return Preconditions.checkNotNull(module.provideSubscriptionsUrl(endpointProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<String> create(ServiceModule module, Provider<SubscriptionsEndpoint> endpointProvider) {
        return new ProvideSubscriptionsUrlFactory(module, endpointProvider);
    }
}
