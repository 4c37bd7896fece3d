package com.welbetia.store.billing.util;

import com.android.vending.billing.InAppBillingService;

import java.util.List;
import java.util.Map;

/**
 * Talks to the in-app billing service: asks what was bought and starts purchases.
 */
public final class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = InAppBillingService.BILLING_RESPONSE_RESULT_OK;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = InAppBillingService.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory, Inventory subscriptionsInventory);
    }

    private boolean disposed;

    /**
     * Reports which of the given SKUs were bought, and the store listings of those on sale.
     * Subscriptions are not kept by this service, so their inventory stays empty.
     */
    public void queryInventory(List<String> skus, QueryInventoryFinishedListener listener) {
        if (disposed) {
            listener.onQueryInventoryFinished(new IabResult(-1, "IabHelper was disposed of"), null, null);
            return;
        }
        Inventory inventory = new Inventory();
        List<String> owned = InAppBillingService.getPurchases();
        Map<String, String> listed = InAppBillingService.getSkuDetails(skus);
        for (String sku : skus) {
            if (owned.contains(sku)) {
                inventory.addPurchase(ownedPurchase(sku));
            }
            if (listed.containsKey(sku)) {
                inventory.addSkuDetails(new SkuDetails(sku, listed.get(sku)));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                inventory, new Inventory());
    }

    /**
     * Asks the service to buy the SKU. Returns the bought purchase, or null when nothing was paid.
     */
    public Purchase purchase(String sku) {
        int response = InAppBillingService.buy(sku);
        return response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ? ownedPurchase(sku) : null;
    }

    /**
     * True if the billing service holds the SKU as bought.
     */
    public boolean isOwned(String sku) {
        return !disposed && InAppBillingService.getPurchases().contains(sku);
    }

    /**
     * Every SKU the billing service holds as bought.
     */
    public List<String> getPurchasedSkus() {
        return disposed ? new java.util.ArrayList<String>() : InAppBillingService.getPurchases();
    }

    public void dispose() {
        disposed = true;
    }

    private static Purchase ownedPurchase(String sku) {
        Purchase purchase = new Purchase(sku);
        purchase.purchaseState = 0;
        return purchase;
    }
}
