/*
 * Supplies the app-link details URL as a Provider of String. FijiEndpoint.resolveUrl resolves it
 * under its own remote config key, and the store's app-link details URL is used when the fiji
 * goods endpoint is disabled.
 */
package com.welbetia.stickers.endpoints;

import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.store.config.GoodsEndpoints;

/**
 * Provides the fiji API endpoint for details about a single app link.
 */
public final class AppLinkDetailsEndpoint extends FijiEndpoint {
    /**
     * Fallback used when the flag is on but the override is empty, is not a web URL or is not
     * https.
     */
    public final String defaultUrl = "https://api.store.example/api/v1/app_links/";
    @Override
    public final String get() {
        // Delegates, so every call reads remote config again instead of caching the URL.
        return getUrl();
    }
    public AppLinkDetailsEndpoint(RemoteConfig config) { super(config); }
    public final String getUrl() {
        return resolveUrl("fiji_app_link_details_endpoint",
                GoodsEndpoints.getAppLinkDetailsUrl(),
                defaultUrl);
    }
}
