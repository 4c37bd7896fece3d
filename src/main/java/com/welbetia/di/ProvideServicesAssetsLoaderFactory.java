/*
 * Builds a ServicesAssetsLoader on each get from three providers and the module's mainComponent.
 * The services list holder, the subscriptions fetcher and the app-link fetcher are each fetched at
 * get time, in argument order, with mainComponent between the first and the fetchers. The
 * constructor runs here rather than in AppModule. Whether loaders from separate gets share a
 * holder or fetcher depends on those providers; AppModule.provideStoreOptional, for one, makes a
 * new absent holder per call. With a module from the Alaska constructor, both mainComponent
 * arguments are null.
 */
package com.welbetia.di;

import com.welbetia.store.ServicesAssetsLoader;
import com.welbetia.store.dataobjects.ServiceList;
import com.welbetia.store.http.AppLinkDetailFetcher;
import com.welbetia.store.http.SubscriptionsDetailFetcher;
import com.welbetia.util.ObservableValue;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideServicesAssetsLoaderFactory implements Factory<ServicesAssetsLoader> {

    private final AppModule module;
    /**
     * Supplies the observable services list holder that becomes the loader's first argument.
     */
    private final Provider<ObservableValue<com.google.common.base.Optional<ServiceList>>> valueProvider;
    /**
     * Fetched for the fourth constructor argument, after the holder and both mainComponent
     * arguments.
     */
    private final Provider<SubscriptionsDetailFetcher> subscriptionsFetcherProvider;
    /**
     * Fetched for the fifth and last constructor argument.
     */
    private final Provider<AppLinkDetailFetcher> appLinkFetcherProvider;

    @Override
    public final ServicesAssetsLoader get() {
        // The main component is passed for two separate constructor arguments.
        return (ServicesAssetsLoader) Preconditions.checkNotNull(new ServicesAssetsLoader(
                this.valueProvider.get(), this.module.mainComponent, this.module.mainComponent,
                this.subscriptionsFetcherProvider.get(), this.appLinkFetcherProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * The asserts run only with assertions enabled. Otherwise a null provider is stored and throws
     * NullPointerException at the first get.
     */
    private ProvideServicesAssetsLoaderFactory(AppModule module,
                                               Provider<ObservableValue<com.google.common.base.Optional<ServiceList>>> valueProvider,
                                               Provider<SubscriptionsDetailFetcher> subscriptionsFetcherProvider,
                                               Provider<AppLinkDetailFetcher> appLinkFetcherProvider) {
        assert module != null;
        this.module = module;
        assert valueProvider != null;
        this.valueProvider = valueProvider;
        assert subscriptionsFetcherProvider != null;
        this.subscriptionsFetcherProvider = subscriptionsFetcherProvider;
        assert appLinkFetcherProvider != null;
        this.appLinkFetcherProvider = appLinkFetcherProvider;
    }

    /**
     * Parameter order matches how get uses them: holder provider, then subscriptions fetcher, then
     * app-link fetcher.
     */
    public static Factory<ServicesAssetsLoader> create(AppModule module,
                                                       Provider<ObservableValue<com.google.common.base.Optional<ServiceList>>> valueProvider,
                                                       Provider<SubscriptionsDetailFetcher> subscriptionsFetcherProvider,
                                                       Provider<AppLinkDetailFetcher> appLinkFetcherProvider) {
        return new ProvideServicesAssetsLoaderFactory(module, valueProvider, subscriptionsFetcherProvider, appLinkFetcherProvider);
    }
}
