/*
 * A Dagger members injector for AppListFragment that fills its appLinkFetcher and
 * subscriptionsFetcher fields from two providers. It is built only through create(), and
 * injectMembers() is then called on an existing fragment.
 */
package com.welbetia.ui.fragments;

import com.welbetia.store.http.AppLinkFetcher;
import com.welbetia.store.http.SubscriptionsFetcher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SubscriptionFetcherInjectorFactory implements MembersInjector<AppListFragment> {
    private final Provider<AppLinkFetcher> appLinkFetcherProvider;
    private final Provider<SubscriptionsFetcher> subscriptionsFetcherProvider;

    @Override
    public final void injectMembers(AppListFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // A null instance throws before either provider is asked. After that, appLinkFetcher is
        // set first and then subscriptionsFetcher, each from its own provider's get().
        instance.appLinkFetcher = appLinkFetcherProvider.get();
        instance.subscriptionsFetcher = subscriptionsFetcherProvider.get();
    }

    private SubscriptionFetcherInjectorFactory(
            final Provider<AppLinkFetcher> appLinkFetcherProvider,
            final Provider<SubscriptionsFetcher> subscriptionsFetcherProvider) {
        // These null checks run only when Java assertions are enabled. With them off, a null
        // provider is stored and fails at get() during injection.
        assert appLinkFetcherProvider != null;
        this.appLinkFetcherProvider = appLinkFetcherProvider;
        assert subscriptionsFetcherProvider != null;
        this.subscriptionsFetcherProvider = subscriptionsFetcherProvider;
    }

    public static MembersInjector<AppListFragment> create(
            final Provider<AppLinkFetcher> appLinkFetcherProvider,
            final Provider<SubscriptionsFetcher> subscriptionsFetcherProvider) {
        return new SubscriptionFetcherInjectorFactory(appLinkFetcherProvider, subscriptionsFetcherProvider);
    }
}
