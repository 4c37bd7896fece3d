package com.welbetia.di;

import com.welbetia.stickers.endpoints.StickerPacksEndpoint;

/**
 * Produces the sticker packs URL string. Each get() call reads the endpoint from endpointProvider
 * and passes it to provideStickerPacksUrl; nothing is cached.
 */
public final class StickerIdFactory implements dagger.internal.Factory<String> {
    private final AppModule module;
    private final javax.inject.Provider<StickerPacksEndpoint> endpointProvider;

    private StickerIdFactory(AppModule module, javax.inject.Provider<StickerPacksEndpoint> endpointProvider) {
        assert module != null;
        this.module = module;
        assert endpointProvider != null;
        this.endpointProvider = endpointProvider;
    }

    @Override
    public final String get() {
        return (String) dagger.internal.Preconditions.checkNotNull(AppModule.provideStickerPacksUrl((StickerPacksEndpoint) this.endpointProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static dagger.internal.Factory<String> create(AppModule module, javax.inject.Provider<StickerPacksEndpoint> endpointProvider) {
        return new StickerIdFactory(module, endpointProvider);
    }
}
