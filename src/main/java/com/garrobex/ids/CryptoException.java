package com.garrobex.ids;

/**
 * A key or signature could not be made.
 */
class CryptoException extends Exception {
    CryptoException(String message) {
        super(message);
    }

    CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
