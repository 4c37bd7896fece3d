/*
 * Supplies an OkHttpClient by resolving one from clientProvider and passing it through
 * ServiceModule.provideRetrofit, which returns that same client unchanged. Callers get exactly
 * what the upstream provider yields, including any sharing it does.
 */
package com.welbetia.di;

import okhttp3.OkHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The client the fetchers build their Retrofit on; scoped by the component.
 */
public final class ProvideRetrofitFactory implements Factory<OkHttpClient> {
    private final ServiceModule module;
    private final Provider<OkHttpClient> clientProvider;

    private ProvideRetrofitFactory(ServiceModule module, Provider<OkHttpClient> clientProvider) {
        assert module != null;
        this.module = module;
        assert clientProvider != null;
        this.clientProvider = clientProvider;
    }

    @Override
    public OkHttpClient get() {
        // The module returns its argument, so a null here can only come from clientProvider. That
        // null surfaces as a NullPointerException with this message.
        return Preconditions.checkNotNull(module.provideRetrofit(clientProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<OkHttpClient> create(ServiceModule module, Provider<OkHttpClient> clientProvider) {
        return new ProvideRetrofitFactory(module, clientProvider);
    }
}
