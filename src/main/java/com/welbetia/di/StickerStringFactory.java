package com.welbetia.di;

import com.welbetia.stickers.endpoints.StickerPackDetailsEndpoint;

/**
 * Built only through create(). Each a() call reads a fresh endpoint from endpointProvider and
 * passes it to provideStickerPackDetailsUrl. Nothing is kept between calls.
 */
public final class StickerStringFactory implements a.a.b_2<String> {
    private final AppModule module;
    private final javax.a.a_2<StickerPackDetailsEndpoint> endpointProvider;

    private StickerStringFactory(AppModule module, javax.a.a_2<StickerPackDetailsEndpoint> endpointProvider) {
        assert module != null;
        this.module = module;
        assert endpointProvider != null;
        this.endpointProvider = endpointProvider;
    }

    @Override
    public final String a() {
        return (String) a.a.d_2.a(AppModule.provideStickerPackDetailsUrl((StickerPackDetailsEndpoint) this.endpointProvider.a()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static a.a.b_2<String> create(AppModule module, javax.a.a_2<StickerPackDetailsEndpoint> endpointProvider) {
        return new StickerStringFactory(module, endpointProvider);
    }
}
