package com.welbetia.store.http;

/**
 * Outcome of a store fetch.
 */
public interface FetchCallback<T> {
    void onSuccess(T result);

    /**
     * @param errorId 1 when the store does not know the asked id, 0 for any other failure
     */
    void onFailure(int errorId);
}
