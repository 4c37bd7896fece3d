package com.garrobex.ids;

/**
 * Called when a token has been cleared for a request.
 */
public interface IClearTokenCallback {
    void call(int requestId, int level);
}
