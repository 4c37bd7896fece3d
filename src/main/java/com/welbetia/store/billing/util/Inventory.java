/*
 * Keeps the result of one inventory query in two maps keyed by SKU, purchases and store listings.
 * IabHelper.queryInventory fills them through the package-private add methods, and its listener
 * reads them.
 */
package com.welbetia.store.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What the billing service knows of the asked SKUs: the purchases and the store listings.
 */
public final class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();
    private final Map<String, SkuDetails> details = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /**
     * Null when the SKU was not reported as bought, so callers check hasPurchase first.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    /**
     * A later entry for the same SKU replaces the earlier one.
     */
    void addPurchase(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }

    void addSkuDetails(SkuDetails skuDetails) {
        details.put(skuDetails.sku, skuDetails);
    }
}
