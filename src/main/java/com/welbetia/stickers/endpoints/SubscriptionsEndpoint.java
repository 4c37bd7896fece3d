/*
 * Supplies the subscriptions URL, resolved by resolveUrl under "fiji_subscriptions_endpoint", with
 * the goods base URL used when the fiji goods endpoint is disabled.
 */
package com.welbetia.stickers.endpoints;

import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.store.config.GoodsEndpoints;

/**
 * Provides the fiji API endpoint for subscriptions.
 */
public final class SubscriptionsEndpoint extends FijiEndpoint {
    /**
     * This fallback has no trailing slash, while an accepted override always gets one.
     */
    public final String defaultUrl = "https://api.store.example/api/v1/subscriptions";
    @Override
    public final String get() {
        return getUrl();
    }
    public SubscriptionsEndpoint(RemoteConfig config) { super(config); }
    public final String getUrl() { return resolveUrl("fiji_subscriptions_endpoint",
            GoodsEndpoints.getBaseUrl(),
            defaultUrl);
    }
}
