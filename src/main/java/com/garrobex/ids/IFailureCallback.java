package com.garrobex.ids;

/**
 * Called when a request fails, with an IdsResult code and a description.
 */
public interface IFailureCallback {
    void call(int requestId, int result, String info);
}
