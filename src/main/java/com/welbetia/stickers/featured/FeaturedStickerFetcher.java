/*
 * Builds a Retrofit client for the featured service and exposes it as api. Its three GET endpoints
 * each return an RxJava 2 Observable of a Gson-mapped response wrapper. The constructor normalizes
 * the base URL, plugs in the given Gson converter and OkHttp client, and lets Retrofit generate
 * the FeaturedAPI implementation. Each response class has a private no-argument constructor that
 * fills empty lists, empty strings or zero timestamps, so fields missing from the JSON keep those
 * values.
 */
package com.welbetia.stickers.featured;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.Observable;

import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.store.dataobjects.WebStickerPack;
import com.google.gson.annotations.SerializedName;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Fetches data from featured API
 */
public final class FeaturedStickerFetcher {

    /**
     * Sticker pack collections that can be requested, each with its collection id and license type.
     */
    public enum StickerPackCollection {
        ALL("stickerpacks", ""),
        FREE("free_stickerpacks", "free"),
        SUBSCRIPTION("exclusive_stickerpacks", "subscription"),
        ;

        final String collectionId;
        final String licenseType;

        StickerPackCollection(String collectionId, String licenseType) {
            Intrinsics.checkParameterIsNotNull(collectionId, "collectionId");
            Intrinsics.checkParameterIsNotNull(licenseType, "licenseType");
            this.collectionId = collectionId;
            this.licenseType = licenseType;
        }
    }

    /**
     * Companion has no members; its public byte constructor is the one used to create this static
     * instance.
     */
    public static final Companion Companion = new Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        // Constructor used for the static instance.
        public Companion(byte marker) {
            this();
        }
    }

    final RemoteConfig config;
    final FeaturedAPI api;

    public FeaturedStickerFetcher(RemoteConfig config, String baseUrl, GsonConverterFactory gsonConverterFactory, OkHttpClient okHttpClient) {
        Intrinsics.checkParameterIsNotNull(config, "config");
        Intrinsics.checkParameterIsNotNull(baseUrl, "baseUrl");
        Intrinsics.checkParameterIsNotNull(gsonConverterFactory, "gsonConverterFactory");
        Intrinsics.checkParameterIsNotNull(okHttpClient, "okHttpClient");
        // With a base ending in /v1, the builder below gets /v1/, so sticker_packs resolves to
        // /v1/sticker_packs. The adapter from RxJava2CallAdapterFactory.create() runs each request
        // on the thread that subscribes, once per subscription.
        this.config = config;
        // Retrofit needs the base URL to end with a slash
        Object create = new Retrofit.Builder().baseUrl(!baseUrl.endsWith("/") ? baseUrl + "/" : baseUrl).addConverterFactory((Converter.Factory) gsonConverterFactory).client(okHttpClient).addCallAdapterFactory((CallAdapter.Factory) RxJava2CallAdapterFactory.create()).build().create(FeaturedAPI.class);
        Intrinsics.checkExpressionValueIsNotNull(create, "Retrofit.Builder()\n     …(FeaturedAPI::class.java)");
        // Retrofit returns a generated implementation of the interface, and every call on api goes
        // through the OkHttp client given here.
        this.api = (FeaturedAPI) create;
    }

    public static final class NewStickerPacksResponse {
        private NewStickerPacksResponse(List<? extends WebStickerPack> mStickerPacks) {
            Intrinsics.checkParameterIsNotNull(mStickerPacks, "mStickerPacks");
            this.stickerPacks = (List<WebStickerPack>) mStickerPacks;
            // Both timestamps start at 0 and change only when Gson finds the matching keys.
            this.updatedContentTs = 0;
            this.newContentTs = 0;
        }

        private NewStickerPacksResponse() {
            this((List<WebStickerPack>) new ArrayList());
        }

        /**
         * Gson accepts any one of these three keys for the pack list.
         */
        @SerializedName(value = "stickerpacks", alternate = {"stickerPacks", "virtualGoods"})
        final List<WebStickerPack> stickerPacks;
        @SerializedName("newContentTs")
        private final long newContentTs;
        @SerializedName("updatedContentTs")
        private final long updatedContentTs;
    }

    public static final class CategoriesResponse {
        private CategoriesResponse(List<ResponseCategory> featured) {
            Intrinsics.checkParameterIsNotNull(featured, "featured");
            this.featured = featured;
        }

        private CategoriesResponse() {
            this((List) EmptyList.INSTANCE);
        }

        @SerializedName("featured")
        final List<ResponseCategory> featured;
    }

    public static final class FeaturedBannersResponse {
        private FeaturedBannersResponse(List<Banner> banners) {
            Intrinsics.checkParameterIsNotNull(banners, "banners");
            this.banners = banners;
        }

        private FeaturedBannersResponse() {
            this((List) EmptyList.INSTANCE);
        }

        @SerializedName("banners")
        final List<Banner> banners;
    }

    /**
     * One featured category as the server sends it: slug, display name and packs, with value
     * equality over all three.
     */
    public static final class ResponseCategory {
        private ResponseCategory(String slug, String name, List<? extends WebStickerPack> stickerPacks) {
            Intrinsics.checkParameterIsNotNull(slug, "slug");
            Intrinsics.checkParameterIsNotNull(name, "name");
            Intrinsics.checkParameterIsNotNull(stickerPacks, "stickerPacks");
            this.slug = slug;
            this.name = name;
            this.stickerPacks = (List<WebStickerPack>) stickerPacks;
        }

        /**
         * Gson can build the object through this constructor before filling fields, so a category
         * missing keys keeps empty strings and an empty pack list.
         */
        private ResponseCategory() {
            this("", "", (List) EmptyList.INSTANCE);
        }

        @SerializedName("name")
        final String name;
        @SerializedName("slug")
        final String slug;
        @SerializedName("stickerpacks")
        final List<WebStickerPack> stickerPacks;

        @Override
        public final boolean equals(Object obj) {
            if (this != obj) {
                if (!(obj instanceof ResponseCategory)) {
                    return false;
                }
                ResponseCategory responseCategory = (ResponseCategory) obj;
                // Lists compare by content, so two categories whose packs are equal and in the
                // same order are equal.
                if (!Intrinsics.areEqual(this.slug, responseCategory.slug) || !Intrinsics.areEqual(this.name, responseCategory.name) || !Intrinsics.areEqual(this.stickerPacks, responseCategory.stickerPacks)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public final int hashCode() {
            String slug = this.slug;
            // A null field counts as 0 in this 31-multiplier hash.
            int result = slug != null ? slug.hashCode() : 0;
            String name = this.name;
            result = result * 31 + (name != null ? name.hashCode() : 0);
            List<WebStickerPack> stickerPacks = this.stickerPacks;
            return result * 31 + (stickerPacks != null ? stickerPacks.hashCode() : 0);
        }

        @Override
        public final String toString() {
            return "ResponseCategory(slug=" + this.slug + ", name=" + this.name + ", stickerPacks=" + this.stickerPacks + ")";
        }
    }

    /**
     * Paths have no leading slash, so Retrofit appends them to the base URL's path instead of
     * replacing it.
     */
    public interface FeaturedAPI {
        /**
         * Each argument becomes a query parameter under its annotated name. For example, FREE's
         * two values with start 0 and limit 20 give
         * ?collectionId=free_stickerpacks&license_type=free&start=0&limit=20.
         */
        @GET("sticker_packs")
        Observable<NewStickerPacksResponse> getNewStickerPacks(@Query("collectionId") String collectionId, @Query("license_type") String licenseType, @Query("start") int start, @Query("limit") int limit);

        @GET("categories/featured")
        Observable<CategoriesResponse> getCategoriesStickerPacks();

        @GET("banners")
        Observable<FeaturedBannersResponse> getBanners();
    }
}
