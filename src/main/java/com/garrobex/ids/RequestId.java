package com.garrobex.ids;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Identifies one request to the library. Callbacks carry the number so a caller can tell its own
 * results from those of other requests.
 */
public class RequestId {
    private static final AtomicInteger lastId = new AtomicInteger();

    private final int requestId;

    /**
     * A new request: each one gets the next number.
     */
    public RequestId() {
        this.requestId = lastId.incrementAndGet();
    }

    /**
     * A request whose number was handed over, for example through an intent extra.
     */
    public RequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return Integer.toString(requestId);
    }
}
