package com.garrobex.ids;

/**
 * Called with the account properties a request asked for.
 */
public interface IGetPropertiesCallback {
    void call(int requestId, Property[] properties);
}
