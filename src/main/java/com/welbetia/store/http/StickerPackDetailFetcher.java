package com.welbetia.store.http;

import com.welbetia.store.dataobjects.WebStickerPackDetails;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import com.welbetia.util.HandlerExecutor;

/**
 * Fetches the details of one sticker pack from the store's web service.
 */
public class StickerPackDetailFetcher {

    /**
     * The failure of an id the store does not know.
     */
    public static final int ERROR_INVALID_PACK_ID = 1;
    public static final int ERROR_OTHER = 0;

    interface DetailsAPI {
        @GET("{packId}")
        Call<WebStickerPackDetails> getDetails(@Path("packId") String packId, @Query("preview") boolean preview);
    }

    private final DetailsAPI api;

    /**
     * @param baseUrl the sticker pack details endpoint; a pack's details are at baseUrl + its id
     */
    public StickerPackDetailFetcher(String baseUrl, GsonConverterFactory gsonConverterFactory, OkHttpClient okHttpClient) {
        this.api = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .addConverterFactory(gsonConverterFactory)
                .client(okHttpClient)
                .callbackExecutor(HandlerExecutor.getInstance())
                .build()
                .create(DetailsAPI.class);
    }

    /**
     * Fetches the pack's details; the callback runs on the main thread.
     *
     * @param preview true when the user does not have the pack yet
     */
    public void fetch(String packId, boolean preview, final FetchCallback<WebStickerPackDetails> callback) {
        api.getDetails(packId, preview).enqueue(new Callback<WebStickerPackDetails>() {
            @Override
            public void onResponse(Call<WebStickerPackDetails> call, Response<WebStickerPackDetails> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else if (response.code() == 404) {
                    callback.onFailure(ERROR_INVALID_PACK_ID);
                } else {
                    callback.onFailure(ERROR_OTHER);
                }
            }

            @Override
            public void onFailure(Call<WebStickerPackDetails> call, Throwable t) {
                callback.onFailure(ERROR_OTHER);
            }
        });
    }
}
