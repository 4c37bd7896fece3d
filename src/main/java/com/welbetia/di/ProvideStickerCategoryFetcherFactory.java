/*
 * Builds a new StickerCategoryFetcher on each get(). The converter factory, OkHttpClient and
 * executor are resolved from their providers and passed to
 * ServiceModule.provideStickerCategoryFetcher. That method constructs the fetcher on
 * GoodsEndpoints.getBaseUrl() with the converter and the client.
 */
package com.welbetia.di;

import com.welbetia.stickers.category.StickerCategoryFetcher;
import java.util.concurrent.Executor;
import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * A new fetcher of the sticker store's categories on every get().
 */
public final class ProvideStickerCategoryFetcherFactory implements Factory<StickerCategoryFetcher> {

    /**
     * The providers are kept unresolved, so each get() asks them again.
     */
    private final ServiceModule module;
    private final Provider<GsonConverterFactory> gsonConverterFactoryProvider;
    private final Provider<OkHttpClient> okHttpClientProvider;
    private final Provider<Executor> ioExecutorProvider;

    @Override
    public final StickerCategoryFetcher get() {
        // Java evaluates arguments left to right, so the converter, client and executor are
        // resolved in that order. A provider that throws stops the later ones from being asked,
        // and a null result throws with this message.
        return Preconditions.checkNotNull(module.provideStickerCategoryFetcher(gsonConverterFactoryProvider.get(), okHttpClientProvider.get(), ioExecutorProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Each assert runs before its assignment, but only when assertions are enabled.
     */
    private ProvideStickerCategoryFetcherFactory(ServiceModule module, Provider<GsonConverterFactory> gsonConverterFactoryProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<Executor> ioExecutorProvider) {
        assert module != null;
        this.module = module;
        assert gsonConverterFactoryProvider != null;
        this.gsonConverterFactoryProvider = gsonConverterFactoryProvider;
        assert okHttpClientProvider != null;
        this.okHttpClientProvider = okHttpClientProvider;
        assert ioExecutorProvider != null;
        this.ioExecutorProvider = ioExecutorProvider;
    }

    /**
     * This is the only way to build the factory, because the constructor is private. The arguments
     * are in constructor order, and each has a distinct type, so a swapped argument fails to
     * compile.
     */
    public static Factory<StickerCategoryFetcher> create(ServiceModule module, Provider<GsonConverterFactory> gsonConverterFactoryProvider, Provider<OkHttpClient> okHttpClientProvider, Provider<Executor> ioExecutorProvider) {
        return new ProvideStickerCategoryFetcherFactory(module, gsonConverterFactoryProvider, okHttpClientProvider, ioExecutorProvider);
    }
}
