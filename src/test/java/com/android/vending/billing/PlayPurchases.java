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

    /** The SKUs whose purchase was asked for since the last clear, in turn. */
    public static java.util.List<String> asked() {
        synchronized (InAppBillingService.class) {
            return new java.util.ArrayList<>(InAppBillingService.asked);
        }
    }

    /** Forgets every purchase and every purchase asked for. */
    public static void clear() {
        synchronized (InAppBillingService.class) {
            InAppBillingService.owned.clear();
            InAppBillingService.asked.clear();
        }
    }
}
