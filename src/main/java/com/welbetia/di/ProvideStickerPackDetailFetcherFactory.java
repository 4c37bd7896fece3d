/*
 * Builds a new StickerPackDetailFetcher on each get() by resolving four dependencies and passing
 * them to ServiceModule.provideStickerPackDetailFetcher. That method takes the fetcher's URL from
 * a StickerPackDetailsEndpoint built over RemoteConfig.getInstance(), and passes the converter and
 * the client on to the fetcher.
 */
package com.welbetia.di;

import com.welbetia.store.http.StickerPackDetailFetcher;
import java.util.concurrent.Executor;
import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A new fetcher on every get().
 */
public final class ProvideStickerPackDetailFetcherFactory implements Factory<StickerPackDetailFetcher> {
    private final ServiceModule module;
    /**
     * All five fields are fixed at construction, and no resolved value is kept between calls.
     */
    private final Provider<String> appVersionProvider;
    private final Provider<GsonConverterFactory> gsonProvider;
    private final Provider<OkHttpClient> clientProvider;
    private final Provider<Executor> executorProvider;

    /**
     * With assertions disabled, a null provider is stored as is and fails only when get()
     * dereferences it.
     */
    private ProvideStickerPackDetailFetcherFactory(ServiceModule module, Provider<String> appVersionProvider, Provider<GsonConverterFactory> gsonProvider, Provider<OkHttpClient> clientProvider, Provider<Executor> executorProvider) {
        assert module != null;
        this.module = module;
        assert appVersionProvider != null;
        this.appVersionProvider = appVersionProvider;
        assert gsonProvider != null;
        this.gsonProvider = gsonProvider;
        assert clientProvider != null;
        this.clientProvider = clientProvider;
        assert executorProvider != null;
        this.executorProvider = executorProvider;
    }

    @Override
    public StickerPackDetailFetcher get() {
        // The providers are asked once per call, left to right: version, converter, client,
        // executor. A throwing provider stops the rest, and a null fetcher throws with this
        // message.
        return Preconditions.checkNotNull(module.provideStickerPackDetailFetcher(appVersionProvider.get(), gsonProvider.get(), clientProvider.get(), executorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Argument order must match the constructor. Every provider has a distinct type, so the
     * compiler rejects a swap.
     */
    public static Factory<StickerPackDetailFetcher> create(ServiceModule module, Provider<String> appVersionProvider, Provider<GsonConverterFactory> gsonProvider, Provider<OkHttpClient> clientProvider, Provider<Executor> executorProvider) {
        return new ProvideStickerPackDetailFetcherFactory(module, appVersionProvider, gsonProvider, clientProvider, executorProvider);
    }
}
