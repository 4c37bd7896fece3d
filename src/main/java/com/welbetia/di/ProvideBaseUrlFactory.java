/*
 * Derives a URL string from the subscription details endpoint. On every get() it passes the
 * endpoint from its provider to ServiceModule.provideBaseUrl. It has the same shape as the app
 * links URL factory but starts from a different endpoint type, and it holds only the provider,
 * never a computed URL.
 */
package com.welbetia.di;

import com.welbetia.stickers.endpoints.SubscriptionDetailsEndpoint;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The subscription details endpoint's URL, read on every get().
 */
public final class ProvideBaseUrlFactory implements Factory<String> {
    private final ServiceModule module;
    private final Provider<SubscriptionDetailsEndpoint> endpointProvider;

    private ProvideBaseUrlFactory(ServiceModule module, Provider<SubscriptionDetailsEndpoint> endpointProvider) {
        // These asserts are skipped unless assertions are enabled, in which case a null argument
        // would only fail later in get().
        assert module != null;
        this.module = module;
        assert endpointProvider != null;
        this.endpointProvider = endpointProvider;
    }

    @Override
    public String get() {
        // The endpoint is resolved first, then mapped to a URL by the module. A null URL throws a
        // NullPointerException with this message.
        return Preconditions.checkNotNull(module.provideBaseUrl(endpointProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<String> create(ServiceModule module, Provider<SubscriptionDetailsEndpoint> endpointProvider) {
        return new ProvideBaseUrlFactory(module, endpointProvider);
    }
}
