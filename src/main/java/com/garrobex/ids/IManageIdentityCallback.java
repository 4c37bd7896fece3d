package com.garrobex.ids;

/**
 * Called when the manage account flow finishes for a request.
 */
public interface IManageIdentityCallback {
    void call(int requestId, int level);
}
