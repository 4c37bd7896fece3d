/*
 * Supplies the app-links URL, resolved by resolveUrl under the "fiji_app_links_endpoint" key, with
 * the goods base URL used when the fiji goods endpoint is disabled.
 */
package com.welbetia.stickers.endpoints;

import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.store.config.GoodsEndpoints;

/**
 * Provides the fiji API endpoint for app links.
 */
public final class AppLinksEndpoint extends FijiEndpoint {
    /**
     * This fallback has no trailing slash, while an accepted override always gets one from
     * resolveUrl.
     */
    public final String defaultUrl = "https://api.store.example/api/v1/app_links";
    @Override
    public final String get() {
        return getUrl();
    }
    public AppLinksEndpoint(RemoteConfig config) { super(config); }
    public final String getUrl() {
        return resolveUrl("fiji_app_links_endpoint", GoodsEndpoints.getBaseUrl(), defaultUrl);
    }
}
