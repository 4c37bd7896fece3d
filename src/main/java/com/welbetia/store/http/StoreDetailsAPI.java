/*
 * Declares the two detail GET requests for apps and subscriptions, and a Factory that builds the
 * Retrofit service and routes each answer to a DetailCallback. SubscriptionsDetailFetcher and
 * AppLinkDetailFetcher both create their service here, so they share URL handling and error
 * reporting.
 */
package com.welbetia.store.http;

import com.welbetia.store.dataobjects.WebAppDetails;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import com.welbetia.util.HandlerExecutor;

/**
 * The store's details requests for apps and subscriptions, and how their answers reach callbacks.
 */
interface StoreDetailsAPI {
    @GET("subscriptions/{id}")
    Call<WebAppDetails> getSubscription(@Path("id") String id);

    /**
     * The id is appended straight to the base URL, so that base must be the app link details
     * endpoint itself.
     */
    @GET("{id}")
    Call<WebAppDetails> getAppLink(@Path("id") String id);

    final class Factory {
        private Factory() {
        }

        static StoreDetailsAPI create(String baseUrl, GsonConverterFactory gsonConverterFactory, OkHttpClient okHttpClient) {
            // The base URL gets a trailing slash when it lacks one, so relative paths such as
            // subscriptions/{id} resolve under it.
            return new Retrofit.Builder()
                    .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                    .addConverterFactory(gsonConverterFactory)
                    .client(okHttpClient)
                    .callbackExecutor(HandlerExecutor.getInstance())
                    .build()
                    .create(StoreDetailsAPI.class);
        }

        /**
         * Hands the details, or the HTTP status of a failure (0 when no answer came), to the
         * callback on the main thread.
         */
        static void enqueue(Call<WebAppDetails> call, final DetailCallback callback) {
            call.enqueue(new Callback<WebAppDetails>() {
                @Override
                public void onResponse(Call<WebAppDetails> call, Response<WebAppDetails> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        callback.onSuccess(response.body());
                    } else {
                        // Unlike the list fetchers' error ids, the raw HTTP status is passed on,
                        // so a 404 arrives as 404, and a success without a body passes its 2xx
                        // code.
                        callback.onFailure(response.code());
                    }
                }

                @Override
                public void onFailure(Call<WebAppDetails> call, Throwable t) {
                    callback.onFailure(0);
                }
            });
        }
    }
}
