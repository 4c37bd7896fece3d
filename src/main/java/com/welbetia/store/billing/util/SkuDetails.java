package com.welbetia.store.billing.util;

/**
 * Store listing of one SKU: its shown price.
 */
public final class SkuDetails {
    public final String sku;
    public final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }
}
