package com.welbetia.store.http;

import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Fetches the details of an app link from the store's web service.
 */
public class AppLinkDetailFetcher {
    private final StoreDetailsAPI api;

    /**
     * @param baseUrl the app link details endpoint; a link is at baseUrl + its id
     */
    public AppLinkDetailFetcher(String baseUrl, GsonConverterFactory gsonConverterFactory, OkHttpClient okHttpClient) {
        this.api = StoreDetailsAPI.Factory.create(baseUrl, gsonConverterFactory, okHttpClient);
    }

    /**
     * The callback gets a WebAppDetails.
     */
    public void fetchDetails(String id, DetailCallback callback) {
        StoreDetailsAPI.Factory.enqueue(api.getAppLink(id), callback);
    }
}
