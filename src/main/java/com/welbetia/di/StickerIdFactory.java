package com.welbetia.di;

import com.welbetia.stickers.endpoints.StickerPacksEndpoint;

/**
 * Produces the sticker packs URL string. Each a() call reads the endpoint from endpointProvider
 * and passes it to provideStickerPacksUrl; nothing is cached.
 */
public final class StickerIdFactory implements a.a.b_2<String> {
    private final AppModule module;
    private final javax.a.a_2<StickerPacksEndpoint> endpointProvider;

    private StickerIdFactory(AppModule module, javax.a.a_2<StickerPacksEndpoint> endpointProvider) {
        assert module != null;
        this.module = module;
        assert endpointProvider != null;
        this.endpointProvider = endpointProvider;
    }

    @Override
    public final String a() {
        return (String) a.a.d_2.a(AppModule.provideStickerPacksUrl((StickerPacksEndpoint) this.endpointProvider.a()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static a.a.b_2<String> create(AppModule module, javax.a.a_2<StickerPacksEndpoint> endpointProvider) {
        return new StickerIdFactory(module, endpointProvider);
    }
}
