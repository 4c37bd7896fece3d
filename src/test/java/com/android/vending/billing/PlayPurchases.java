package com.android.vending.billing;

/**
 * The tests' part of the billing stand-in: what the account has bought on Google Play.
 */
public final class PlayPurchases {

    private PlayPurchases() {
    }

    /** Marks a SKU as bought. */
    public static void own(String sku) {
        synchronized (InAppBillingService.class) {
            InAppBillingService.owned.add(sku);
        }
    }

    /** Forgets every purchase. */
    public static void clear() {
        synchronized (InAppBillingService.class) {
            InAppBillingService.owned.clear();
        }
    }
}
