package com.welbetia.store.http;

import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Fetches the details of a subscription from the store's web service.
 */
public class SubscriptionsDetailFetcher {
    private final StoreDetailsAPI api;

    /**
     * @param baseUrl the store's base URL; a subscription is at baseUrl + "subscriptions/" + its id
     */
    public SubscriptionsDetailFetcher(String baseUrl, GsonConverterFactory gsonConverterFactory, OkHttpClient okHttpClient) {
        this.api = StoreDetailsAPI.Factory.create(baseUrl, gsonConverterFactory, okHttpClient);
    }

    /**
     * The callback gets a WebAppDetails.
     */
    public void fetchDetails(String id, DetailCallback callback) {
        StoreDetailsAPI.Factory.enqueue(api.getSubscription(id), callback);
    }

    /**
     * The callback gets a WebAppDetails.
     */
    public void fetch(String id, final FetcherCallback callback) {
        fetchDetails(id, new DetailCallback() {
            @Override
            public void onSuccess(Object result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(int errorCode) {
                callback.onError(errorCode);
            }
        });
    }
}
