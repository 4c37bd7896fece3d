/*
 * Lists the store's subscriptions with one GET on subscriptions, which takes no parameters, and
 * passes the parsed apps or an error id to a FetchCallback via AppListCall.
 */
package com.welbetia.store.http;

import com.welbetia.store.dataobjects.WebApp;

import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import com.welbetia.util.HandlerExecutor;

/**
 * Fetches the subscriptions the store offers.
 */
public class SubscriptionsFetcher {

    interface SubscriptionsAPI {
        @GET("subscriptions")
        Call<AppListResponse> getSubscriptions();
    }

    private final SubscriptionsAPI api;

    /**
     * @param baseUrl the store's base URL; the subscriptions are at baseUrl + "subscriptions"
     */
    public SubscriptionsFetcher(String baseUrl, GsonConverterFactory gsonConverterFactory, OkHttpClient okHttpClient) {
        // The answer is read as AppListResponse, whose field also accepts a subscriptions key; a
        // trailing slash is added to the base URL if missing so the relative path resolves.
        this.api = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .addConverterFactory(gsonConverterFactory)
                .client(okHttpClient)
                .callbackExecutor(HandlerExecutor.getInstance())
                .build()
                .create(SubscriptionsAPI.class);
    }

    public void fetch(FetchCallback<List<WebApp>> callback) {
        AppListCall.enqueue(api.getSubscriptions(), callback);
    }
}
