package com.garrobex.ids;

/**
 * Called with the token a request asked for and its params (TOKEN_SECRET, EXPIRES_IN).
 */
public interface IGetTokenCallback {
    void call(int requestId, String token, TokenParam[] tokenParams);
}
