/*
 * Builds a FeaturedStickerFetcher from RemoteConfig, a Gson converter factory and an OkHttp client
 * via ServiceModule.provideFeaturedFetcher. Unlike the app link fetchers, it takes RemoteConfig
 * instead of a URL string and receives no executor. All three providers are consulted again on
 * each get().
 */
package com.welbetia.di;

import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.stickers.featured.FeaturedStickerFetcher;
import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A new fetcher on every get().
 */
public final class ProvideFeaturedFetcherFactory implements Factory<FeaturedStickerFetcher> {
    private final ServiceModule module;
    private final Provider<RemoteConfig> remoteConfigProvider;
    private final Provider<GsonConverterFactory> gsonProvider;
    private final Provider<OkHttpClient> clientProvider;

    private ProvideFeaturedFetcherFactory(ServiceModule module, Provider<RemoteConfig> remoteConfigProvider, Provider<GsonConverterFactory> gsonProvider, Provider<OkHttpClient> clientProvider) {
        // The asserts apply only when assertions are enabled. Otherwise a null provider fails
        // later, inside get().
        assert module != null;
        this.module = module;
        assert remoteConfigProvider != null;
        this.remoteConfigProvider = remoteConfigProvider;
        assert gsonProvider != null;
        this.gsonProvider = gsonProvider;
        assert clientProvider != null;
        this.clientProvider = clientProvider;
    }

    @Override
    public FeaturedStickerFetcher get() {
        // RemoteConfig is resolved first, then the converter, then the client. A null fetcher from
        // the module raises a NullPointerException with this message.
        return Preconditions.checkNotNull(module.provideFeaturedFetcher(remoteConfigProvider.get(), gsonProvider.get(), clientProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * The constructor is private, so this is the only way to build the factory.
     */
    public static Factory<FeaturedStickerFetcher> create(ServiceModule module, Provider<RemoteConfig> remoteConfigProvider, Provider<GsonConverterFactory> gsonProvider, Provider<OkHttpClient> clientProvider) {
        return new ProvideFeaturedFetcherFactory(module, remoteConfigProvider, gsonProvider, clientProvider);
    }
}
