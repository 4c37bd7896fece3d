/*
 * Asks the store for the app links of one collection with a GET on app_links and hands the listed
 * apps, or an error id, to a FetchCallback through AppListCall.
 */
package com.welbetia.store.http;

import com.welbetia.store.dataobjects.WebApp;

import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import com.welbetia.util.HandlerExecutor;

/**
 * Fetches the app links of a store collection.
 */
public class AppLinkFetcher {

    interface AppLinksAPI {
        @GET("app_links")
        Call<AppListResponse> getAppLinks(@Query("collectionId") String collectionId);
    }

    private final AppLinksAPI api;

    /**
     * @param baseUrl the store's base URL; the links are at baseUrl + "app_links"
     */
    public AppLinkFetcher(String baseUrl, GsonConverterFactory gsonConverterFactory, OkHttpClient okHttpClient) {
        // Retrofit rejects a base URL without a trailing slash, so one is added when missing;
        // callbacks are posted through HandlerExecutor's executor.
        this.api = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .addConverterFactory(gsonConverterFactory)
                .client(okHttpClient)
                .callbackExecutor(HandlerExecutor.getInstance())
                .build()
                .create(AppLinksAPI.class);
    }

    /**
     * The collection id goes in the collectionId query parameter; Retrofit leaves the parameter
     * out when the id is null.
     */
    public void fetch(String collectionId, FetchCallback<List<WebApp>> callback) {
        AppListCall.enqueue(api.getAppLinks(collectionId), callback);
    }
}
