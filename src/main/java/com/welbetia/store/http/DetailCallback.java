package com.welbetia.store.http;

/**
 * Outcome of fetching the details of one store item.
 */
public interface DetailCallback {
    void onSuccess(Object result);

    void onFailure(int errorCode);
}
