package com.welbetia.errors;

import org.json.JSONException;

/**
 * A JSONException where none can happen (fixed names and values), rethrown unchecked.
 */
public final class UncheckedJsonException extends RuntimeException {
    public UncheckedJsonException(JSONException cause) {
        super(cause);
    }
}
