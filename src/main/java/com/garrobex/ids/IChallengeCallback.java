package com.garrobex.ids;

/**
 * Called when a challenge (login) finishes for a request, with the authentication level reached.
 */
public interface IChallengeCallback {
    void call(int requestId, int level);
}
