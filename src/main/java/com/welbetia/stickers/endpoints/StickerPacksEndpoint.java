/*
 * Supplies the sticker packs list URL, resolved by resolveUrl under "fiji_sticker_packs_endpoint",
 * with the store's sticker packs URL used when the fiji goods endpoint is disabled.
 */
package com.welbetia.stickers.endpoints;

import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.store.config.GoodsEndpoints;

/**
 * Provide the fiji API endpoint for sticker packs.
 */
public final class StickerPacksEndpoint extends FijiEndpoint {
    /**
     * This fallback has no trailing slash, while an accepted override always gets one.
     */
    public final String defaultUrl = "https://api.store.example/api/v1/sticker_packs";

    @Override
    public final String get() {
        return getUrl();
    }

    public StickerPacksEndpoint(RemoteConfig config) {
        super(config);
    }

    public final String getUrl() {
        return resolveUrl("fiji_sticker_packs_endpoint", GoodsEndpoints.getStickerPacksUrl(), defaultUrl);
    }
}
