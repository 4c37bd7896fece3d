/*
 * Builds a new SubscriptionsFetcher on each get(). A URL string, a converter factory, an
 * OkHttpClient and an executor are resolved and passed to
 * ServiceModule.provideSubscriptionsFetcher, which constructs the fetcher with the URL, the
 * converter and the client. Which address it calls depends entirely on the String that urlProvider
 * resolves.
 */
package com.welbetia.di;

import com.welbetia.store.http.SubscriptionsFetcher;
import java.util.concurrent.Executor;
import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A new fetcher on every get().
 */
public final class ProvideSubscriptionsFetcherFactory implements Factory<SubscriptionsFetcher> {
    private final ServiceModule module;
    /**
     * The URL provider is typed only as String; whatever String binding the component supplies
     * becomes the fetcher's address.
     */
    private final Provider<String> urlProvider;
    private final Provider<GsonConverterFactory> gsonProvider;
    private final Provider<OkHttpClient> clientProvider;
    private final Provider<Executor> executorProvider;

    /**
     * Null checks happen only with assertions enabled; otherwise a null provider fails at get().
     */
    private ProvideSubscriptionsFetcherFactory(ServiceModule module, Provider<String> urlProvider, Provider<GsonConverterFactory> gsonProvider, Provider<OkHttpClient> clientProvider, Provider<Executor> executorProvider) {
        assert module != null;
        this.module = module;
        assert urlProvider != null;
        this.urlProvider = urlProvider;
        assert gsonProvider != null;
        this.gsonProvider = gsonProvider;
        assert clientProvider != null;
        this.clientProvider = clientProvider;
        assert executorProvider != null;
        this.executorProvider = executorProvider;
    }

    @Override
    public SubscriptionsFetcher get() {
        // Arguments evaluate left to right: URL, converter, client, executor. A throwing provider
        // prevents the later ones from being asked, and a null result throws with this message.
        return Preconditions.checkNotNull(module.provideSubscriptionsFetcher(urlProvider.get(), gsonProvider.get(), clientProvider.get(), executorProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * This is the only way to construct the factory. The parameter types are all distinct, so a
     * swapped argument is a compile error.
     */
    public static Factory<SubscriptionsFetcher> create(ServiceModule module, Provider<String> urlProvider, Provider<GsonConverterFactory> gsonProvider, Provider<OkHttpClient> clientProvider, Provider<Executor> executorProvider) {
        return new ProvideSubscriptionsFetcherFactory(module, urlProvider, gsonProvider, clientProvider, executorProvider);
    }
}
