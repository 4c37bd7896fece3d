package com.welbetia.store.billing.util;

/**
 * A purchase of one SKU. It counts as valid only once it has been recorded as bought.
 */
public final class Purchase {
    public final String sku;

    /**
     * 0 when the billing service reports the SKU as bought, 1 when cancelled, -1 while unknown.
     */
    public int purchaseState = -1;

    /**
     * Set to "subscribed" for a pack granted through an active subscription.
     */
    public String status = "";

    private boolean valid;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
