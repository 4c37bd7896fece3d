/*
 * Supplies the subscription details URL, resolved by resolveUrl under
 * "fiji_subscription_details_endpoint", with the goods base URL used when the fiji goods endpoint
 * is disabled.
 */
package com.welbetia.stickers.endpoints;

import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.store.config.GoodsEndpoints;

/**
 * Provide the fiji API endpoint for subscription details.
 */
public final class SubscriptionDetailsEndpoint extends FijiEndpoint {
    /**
     * Same fallback and same disabled-flag URL as SubscriptionsEndpoint, so the two differ only
     * through their remote config overrides.
     */
    public final String defaultUrl = "https://api.store.example/api/v1/subscriptions";
    @Override
    public final String get() {
        return getUrl();
    }
    public SubscriptionDetailsEndpoint(RemoteConfig config) { super(config); }
    public final String getUrl() { return resolveUrl("fiji_subscription_details_endpoint",
            GoodsEndpoints.getBaseUrl(),
            defaultUrl);
    }
}
