/*
 * Supplies a URL string by resolving an AppLinkDetailsEndpoint and returning its get() through
 * ServiceModule.provideStickerApiUrl.
 */
package com.welbetia.di;

import com.welbetia.stickers.endpoints.AppLinkDetailsEndpoint;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The app link details endpoint's URL, read on every get().
 */
public final class ProvideStickerApiUrlFactory implements Factory<String> {
    private final ServiceModule module;
    private final Provider<AppLinkDetailsEndpoint> endpointProvider;

    /**
     * Null checks here apply only with assertions enabled.
     */
    private ProvideStickerApiUrlFactory(ServiceModule module, Provider<AppLinkDetailsEndpoint> endpointProvider) {
        assert module != null;
        this.module = module;
        assert endpointProvider != null;
        this.endpointProvider = endpointProvider;
    }

    @Override
    public String get() {
        // The endpoint is resolved and read afresh on every call. A null URL becomes a
        // NullPointerException instead of a null String.
        return Preconditions.checkNotNull(module.provideStickerApiUrl(endpointProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<String> create(ServiceModule module, Provider<AppLinkDetailsEndpoint> endpointProvider) {
        return new ProvideStickerApiUrlFactory(module, endpointProvider);
    }
}
