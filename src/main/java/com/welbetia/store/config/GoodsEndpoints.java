package com.welbetia.store.config;

/**
 * URLs of the store ("goods") web service. Its base is the setting store.base_url, by default a
 * server on this machine.
 */
public final class GoodsEndpoints {

    private GoodsEndpoints() {
    }

    public static String getBaseUrl() {
        String base = System.getProperty("store.base_url", "http://localhost:8732/goods/api/v1/");
        return base.endsWith("/") ? base : base + "/";
    }

    public static String getStickerPacksUrl() {
        return getBaseUrl() + "sticker_packs";
    }

    public static String getStickerPackDetailsUrl() {
        return getBaseUrl() + "sticker_packs/";
    }

    public static String getAppLinkDetailsUrl() {
        return getBaseUrl() + "app_links/";
    }
}
