/*
 * Supplies an OkHttpClient by resolving a DataStore and an Alaska instance and passing both to
 * ServiceModule.provideOkHttpClient. That method builds a client with a 10 MiB (10 × 1024 × 1024
 * bytes) response cache in an "okhttp" folder under the Alaska cache directory. The factory keeps
 * no instance, so each get() builds a new client.
 */
package com.welbetia.di;

import com.welbetia.model.DataStore;
import com.zennonix.app.Alaska;
import okhttp3.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The HTTP client the store's fetchers share; scoped by the component.
 */
public final class ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
    private final ServiceModule module;
    private final Provider<DataStore> dataStoreProvider;
    private final Provider<Alaska> alaskaProvider;

    /**
     * The asserts reject nulls only when the JVM runs with assertions enabled. Otherwise a null is
     * stored and fails later, when get() dereferences it.
     */
    private ProvideOkHttpClientFactory(ServiceModule module, Provider<DataStore> dataStoreProvider, Provider<Alaska> alaskaProvider) {
        assert module != null;
        this.module = module;
        assert dataStoreProvider != null;
        this.dataStoreProvider = dataStoreProvider;
        assert alaskaProvider != null;
        this.alaskaProvider = alaskaProvider;
    }

    @Override
    public OkHttpClient get() {
        // Both providers are asked on every call, data store first. A null from the module becomes
        // a NullPointerException carrying this message.
        return Preconditions.checkNotNull(module.provideOkHttpClient(dataStoreProvider.get(), alaskaProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<OkHttpClient> create(ServiceModule module, Provider<DataStore> dataStoreProvider, Provider<Alaska> alaskaProvider) {
        return new ProvideOkHttpClientFactory(module, dataStoreProvider, alaskaProvider);
    }
}
