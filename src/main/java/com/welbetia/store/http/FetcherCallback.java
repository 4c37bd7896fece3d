package com.welbetia.store.http;

/**
 * Outcome of a store fetch whose result the caller casts.
 */
public interface FetcherCallback {
    void onSuccess(Object result);

    /**
     * @param errorCode the HTTP status, or 0 when no answer came
     */
    void onError(int errorCode);
}
