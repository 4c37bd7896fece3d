/*
 * A Dagger members injector for DetailsFragment that fills its subscriptions detail fetcher and
 * app-link detail fetcher fields from two providers. It is built only through create(), and
 * injectMembers() is then called on an existing fragment.
 */
package com.welbetia.ui.fragments;

import com.welbetia.store.http.AppLinkDetailFetcher;
import com.welbetia.store.http.SubscriptionsDetailFetcher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DetailFetcherInjectorFactory implements MembersInjector<DetailsFragment> {
    private final Provider<SubscriptionsDetailFetcher> subscriptionsDetailProvider;
    private final Provider<AppLinkDetailFetcher> appLinkDetailProvider;

    @Override
    public final void injectMembers(DetailsFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The fields are set in a fixed order, subscriptions first and then app-link. A null
        // instance throws before either provider is asked.
        instance.subscriptionsDetailFetcher = subscriptionsDetailProvider.get();
        instance.appLinkDetailFetcher = appLinkDetailProvider.get();
    }

    private DetailFetcherInjectorFactory(
            final Provider<SubscriptionsDetailFetcher> subscriptionsDetailProvider,
            final Provider<AppLinkDetailFetcher> appLinkDetailProvider) {
        // These asserts run only when Java assertions are enabled. With them off, a null provider
        // is stored and fails later at get().
        assert subscriptionsDetailProvider != null;
        this.subscriptionsDetailProvider = subscriptionsDetailProvider;
        assert appLinkDetailProvider != null;
        this.appLinkDetailProvider = appLinkDetailProvider;
    }

    public static MembersInjector<DetailsFragment> create(
            final Provider<SubscriptionsDetailFetcher> subscriptionsDetailProvider,
            final Provider<AppLinkDetailFetcher> appLinkDetailProvider) {
        return new DetailFetcherInjectorFactory(subscriptionsDetailProvider, appLinkDetailProvider);
    }
}
