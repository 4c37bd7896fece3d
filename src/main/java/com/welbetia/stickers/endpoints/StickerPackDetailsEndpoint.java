/*
 * Supplies the URL for one sticker pack's details, resolved by resolveUrl under its own remote
 * config key. The store's sticker pack details URL is used when the fiji goods endpoint is
 * disabled.
 */
package com.welbetia.stickers.endpoints;

import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.store.config.GoodsEndpoints;

/**
 * Provide the fiji API endpoint for information on a specific sticker pack.
 */
public final class StickerPackDetailsEndpoint extends FijiEndpoint {
    /**
     * Instance field assigned after the superclass constructor returns, which works because it is
     * read only later, in getUrl.
     */
    public final String defaultUrl = "https://api.store.example/api/v1/sticker_packs/";
    @Override
    public final String get() {
        // Delegates, so every call reads remote config again.
        return getUrl();
    }
    public StickerPackDetailsEndpoint(RemoteConfig config) { super(config); }
    public final String getUrl() { return resolveUrl("fiji_sticker_pack_details_endpoint",
            GoodsEndpoints.getStickerPackDetailsUrl(),
            defaultUrl);
    }
}
