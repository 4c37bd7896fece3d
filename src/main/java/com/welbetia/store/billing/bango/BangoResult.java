package com.welbetia.store.billing.bango;

import java.io.Serializable;

/**
 * What the Bango carrier billing page answered at the end of a payment.
 */
public final class BangoResult implements Serializable {
    public final String responseCode;
    public final String transactionId;
    public final String contentId;
    public final String userId;
    public final String subscriptionId;

    public BangoResult(String responseCode, String transactionId, String contentId, String userId, String subscriptionId) {
        this.responseCode = responseCode;
        this.transactionId = transactionId;
        this.contentId = contentId;
        this.userId = userId;
        this.subscriptionId = subscriptionId;
    }

    /**
     * Bango answers "OK" for a completed payment.
     */
    public boolean isSuccessful() {
        return "OK".equals(responseCode);
    }
}
