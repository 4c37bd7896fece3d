/*
 * Builds a new StickerPackFetcher on each get(). Remote config, a String, the converter factory,
 * the client, an executor and the config entries are resolved from their providers in that order.
 * All six are passed to ServiceModule.provideStickerPackFetcher, which builds the fetcher on
 * GoodsEndpoints.getBaseUrl() with the converter and the client. The factory keeps no resolved
 * values, so every call resolves all six again.
 */
package com.welbetia.di;

import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.network.ConfigEntries;
import com.welbetia.store.http.StickerPackFetcher;
import java.util.concurrent.Executor;
import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A new fetcher on every get().
 */
public final class ProvideStickerPackFetcherFactory implements Factory<StickerPackFetcher> {
    private final ServiceModule module;
    private final Provider<RemoteConfig> remoteConfigProvider;
    private final Provider<String> buildIdProvider;
    private final Provider<GsonConverterFactory> gsonProvider;
    private final Provider<OkHttpClient> clientProvider;
    private final Provider<Executor> executorProvider;
    private final Provider<ConfigEntries> configEntriesProvider;

    /**
     * Each assert sits before its assignment. When assertions are disabled, a null provider is
     * stored silently and only fails with a NullPointerException once get() dereferences it.
     */
    private ProvideStickerPackFetcherFactory(ServiceModule module, Provider<RemoteConfig> remoteConfigProvider, Provider<String> buildIdProvider, Provider<GsonConverterFactory> gsonProvider, Provider<OkHttpClient> clientProvider, Provider<Executor> executorProvider, Provider<ConfigEntries> configEntriesProvider) {
        assert module != null;
        this.module = module;
        assert remoteConfigProvider != null;
        this.remoteConfigProvider = remoteConfigProvider;
        assert buildIdProvider != null;
        this.buildIdProvider = buildIdProvider;
        assert gsonProvider != null;
        this.gsonProvider = gsonProvider;
        assert clientProvider != null;
        this.clientProvider = clientProvider;
        assert executorProvider != null;
        this.executorProvider = executorProvider;
        assert configEntriesProvider != null;
        this.configEntriesProvider = configEntriesProvider;
    }

    @Override
    public StickerPackFetcher get() {
        // Arguments evaluate left to right, so a failure in an early provider such as the
        // RemoteConfig one prevents the later ones from being resolved at all. A null fetcher from
        // the module becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(module.provideStickerPackFetcher(remoteConfigProvider.get(), buildIdProvider.get(), gsonProvider.get(), clientProvider.get(), executorProvider.get(), configEntriesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * This is the only way to build the factory, since the constructor is private. The seven
     * parameters follow constructor order, and each provider has a distinct type, so a swapped
     * argument fails to compile.
     */
    public static Factory<StickerPackFetcher> create(ServiceModule module, Provider<RemoteConfig> remoteConfigProvider, Provider<String> buildIdProvider, Provider<GsonConverterFactory> gsonProvider, Provider<OkHttpClient> clientProvider, Provider<Executor> executorProvider, Provider<ConfigEntries> configEntriesProvider) {
        return new ProvideStickerPackFetcherFactory(module, remoteConfigProvider, buildIdProvider, gsonProvider, clientProvider, executorProvider, configEntriesProvider);
    }
}
