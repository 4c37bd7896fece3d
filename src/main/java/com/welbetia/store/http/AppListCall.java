/*
 * Shared by the app link and subscription fetchers to turn a Retrofit answer into a FetchCallback
 * outcome: the body's apps list on success, else a StickerPackDetailFetcher error id.
 */
package com.welbetia.store.http;

import com.welbetia.store.dataobjects.WebApp;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands a listed page of apps, or the failure, to a fetch callback on the main thread.
 */
final class AppListCall {

    private AppListCall() {
    }

    static void enqueue(Call<AppListResponse> call, final FetchCallback<List<WebApp>> callback) {
        call.enqueue(new Callback<AppListResponse>() {
            @Override
            public void onResponse(Call<AppListResponse> call, Response<AppListResponse> response) {
                // A successful status with no body still counts as a failure; a 404 maps to
                // ERROR_INVALID_PACK_ID (1) and any other status to ERROR_OTHER (0).
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body().apps);
                } else {
                    callback.onFailure(response.code() == 404 ? StickerPackDetailFetcher.ERROR_INVALID_PACK_ID
                            : StickerPackDetailFetcher.ERROR_OTHER);
                }
            }

            @Override
            public void onFailure(Call<AppListResponse> call, Throwable t) {
                callback.onFailure(StickerPackDetailFetcher.ERROR_OTHER);
            }
        });
    }
}
