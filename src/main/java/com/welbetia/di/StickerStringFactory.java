package com.welbetia.di;

import com.welbetia.stickers.endpoints.StickerPackDetailsEndpoint;

/**
 * Built only through create(). Each get() call reads a fresh endpoint from endpointProvider and
 * passes it to provideStickerPackDetailsUrl. Nothing is kept between calls.
 */
public final class StickerStringFactory implements dagger.internal.Factory<String> {
    private final AppModule module;
    private final javax.inject.Provider<StickerPackDetailsEndpoint> endpointProvider;

    private StickerStringFactory(AppModule module, javax.inject.Provider<StickerPackDetailsEndpoint> endpointProvider) {
        assert module != null;
        this.module = module;
        assert endpointProvider != null;
        this.endpointProvider = endpointProvider;
    }

    @Override
    public final String get() {
        return (String) dagger.internal.Preconditions.checkNotNull(AppModule.provideStickerPackDetailsUrl((StickerPackDetailsEndpoint) this.endpointProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static dagger.internal.Factory<String> create(AppModule module, javax.inject.Provider<StickerPackDetailsEndpoint> endpointProvider) {
        return new StickerStringFactory(module, endpointProvider);
    }
}
