package com.welbetia.store.http;

import com.google.gson.annotations.SerializedName;
import com.welbetia.store.dataobjects.WebStickerPack;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import com.welbetia.util.HandlerExecutor;

/**
 * Fetches pages of sticker packs of a collection (for example "free_stickerpacks") or of a
 * category from the store's web service.
 */
public class StickerPackFetcher {

    /**
     * Packs asked for per page.
     */
    public static final int PAGE_SIZE = 20;

    public static final class StickerPacksResponse {
        @SerializedName(value = "stickerpacks", alternate = {"stickerPacks", "virtualGoods"})
        public List<WebStickerPack> stickerPacks = new ArrayList<>();
        @SerializedName("newContentTs")
        public long newContentTs;
    }

    interface PacksAPI {
        @GET("sticker_packs")
        Call<StickerPacksResponse> getPacks(@Query("collectionId") String collectionId, @Query("category") String categorySlug,
                                            @Query("start") int start, @Query("limit") int limit);
    }

    private final PacksAPI api;

    /**
     * @param baseUrl the store's base URL; the packs are listed at baseUrl + "sticker_packs"
     */
    public StickerPackFetcher(String baseUrl, GsonConverterFactory gsonConverterFactory, OkHttpClient okHttpClient) {
        this.api = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .addConverterFactory(gsonConverterFactory)
                .client(okHttpClient)
                .callbackExecutor(HandlerExecutor.getInstance())
                .build()
                .create(PacksAPI.class);
    }

    /**
     * Fetches the given page (from 0) of a collection, or of a category when collectionId is null;
     * the callback runs on the main thread.
     */
    public void fetch(String collectionId, String categorySlug, int page, final FetchCallback<StickerPacksResponse> callback) {
        api.getPacks(collectionId, collectionId == null ? categorySlug : null, page * PAGE_SIZE, PAGE_SIZE)
                .enqueue(new Callback<StickerPacksResponse>() {
                    @Override
                    public void onResponse(Call<StickerPacksResponse> call, Response<StickerPacksResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            callback.onSuccess(response.body());
                        } else {
                            callback.onFailure(response.code() == 404 ? StickerPackDetailFetcher.ERROR_INVALID_PACK_ID
                                    : StickerPackDetailFetcher.ERROR_OTHER);
                        }
                    }

                    @Override
                    public void onFailure(Call<StickerPacksResponse> call, Throwable t) {
                        callback.onFailure(StickerPackDetailFetcher.ERROR_OTHER);
                    }
                });
    }
}
