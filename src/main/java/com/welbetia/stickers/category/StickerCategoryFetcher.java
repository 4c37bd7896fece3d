/*
 * Loads the sticker store's category list over HTTP with Retrofit and passes it to a
 * FetchCallback. The constructor builds one CategoriesAPI client from the base URL, converter,
 * HTTP client and callback executor. Each fetch then runs a GET of "categories" and turns the
 * outcome into onSuccess or onFailure.
 */
package com.welbetia.stickers.category;

import com.google.gson.annotations.SerializedName;
import com.welbetia.store.http.FetchCallback;
import com.welbetia.store.http.StickerPackDetailFetcher;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import com.welbetia.util.HandlerExecutor;

/**
 * Fetches the sticker store's categories.
 */
public final class StickerCategoryFetcher {

    static final class CategoriesResponse {
        @SerializedName("categories")
        List<StickerCategory> categories = new ArrayList<>();
    }

    interface CategoriesAPI {
        @GET("categories")
        Call<CategoriesResponse> getCategories();
    }

    private final CategoriesAPI api;

    /**
     * @param baseUrl the store's base URL; the categories are at baseUrl + "categories"
     */
    public StickerCategoryFetcher(String baseUrl, GsonConverterFactory gsonConverterFactory, OkHttpClient okHttpClient) {
        // Retrofit rejects a base URL whose path lacks a trailing slash, and relative paths
        // resolve under it only with one. For example, a base of .../store becomes .../store/, so
        // "categories" resolves beneath it.
        this.api = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .addConverterFactory(gsonConverterFactory)
                .client(okHttpClient)
                .callbackExecutor(HandlerExecutor.getInstance())
                .build()
                .create(CategoriesAPI.class);
    }

    /**
     * The callback runs on the main thread.
     */
    public void fetch(final FetchCallback<List<StickerCategory>> callback) {
        // Each fetch creates a new call, and enqueue runs it asynchronously. The outcome comes
        // back through the callback executor set in the constructor.
        api.getCategories().enqueue(new Callback<CategoriesResponse>() {
            @Override
            public void onResponse(Call<CategoriesResponse> call, Response<CategoriesResponse> response) {
                // A successful status with a null body is reported as a failure, not as an empty
                // list.
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body().categories);
                } else {
                    callback.onFailure(StickerPackDetailFetcher.ERROR_OTHER);
                }
            }

            @Override
            public void onFailure(Call<CategoriesResponse> call, Throwable t) {
                // Network and conversion errors report the same single error code as an
                // unsuccessful status, so callers can't tell them apart.
                callback.onFailure(StickerPackDetailFetcher.ERROR_OTHER);
            }
        });
    }
}
