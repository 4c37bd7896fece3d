package com.welbetia.store.billing;

import com.welbetia.store.billing.util.Purchase;

/**
 * A purchase in progress with a payment method.
 */
public final class PurchaseFlow {

    private PurchaseFlow() {
    }

    public interface OnPurchaseFinishedListener {
        /**
         * @param responseCode billing response code, 0 when paid
         * @param wasRecordedToken true if the purchase token had already been recorded
         * @param purchase the purchase, null when nothing was bought
         */
        void onPurchaseFinished(int responseCode, boolean wasRecordedToken, Purchase purchase);
    }
}
