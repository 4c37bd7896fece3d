/*
 * Turns the app links endpoint into the URL string a fetcher needs. On each get() it takes the
 * endpoint from its provider and passes it to ServiceModule.provideAppLinksUrl. The endpoint is
 * not cached, so every call reads the provider again.
 */
package com.welbetia.di;

import com.welbetia.stickers.endpoints.AppLinksEndpoint;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The app links endpoint's URL, read on every get().
 */
public final class ProvideAppLinksUrlFactory implements Factory<String> {
    private final ServiceModule module;
    private final Provider<AppLinksEndpoint> endpointProvider;

    private ProvideAppLinksUrlFactory(ServiceModule module, Provider<AppLinksEndpoint> endpointProvider) {
        // Checked only under enabled assertions. A null endpoint provider otherwise fails at the
        // first get().
        assert module != null;
        this.module = module;
        assert endpointProvider != null;
        this.endpointProvider = endpointProvider;
    }

    @Override
    public String get() {
        // A null URL from the module is refused with a NullPointerException carrying this message.
        return Preconditions.checkNotNull(module.provideAppLinksUrl(endpointProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<String> create(ServiceModule module, Provider<AppLinksEndpoint> endpointProvider) {
        return new ProvideAppLinksUrlFactory(module, endpointProvider);
    }
}
