package com.welbetia.tracking.payment;

/**
 * The state of the payment in progress that the event tracker reports.
 */
public final class PaymentState {
    /**
     * The payment page's last response or error code.
     */
    public int responseCode;
}
