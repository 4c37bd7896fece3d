package com.welbetia.store.billing.bango;

import com.welbetia.store.config.GoodsEndpoints;

/**
 * Where the Bango carrier billing pages are served.
 */
public final class BangoUrls {

    private BangoUrls() {
    }

    /**
     * The payment page of a content id is this base followed by the id.
     */
    public static String getBaseUrl() {
        return GoodsEndpoints.getBaseUrl() + "bango/";
    }
}
