/*
 * A Dagger members injector for SubscriptionConfirmationFragment that fills its
 * subscriptionsFetcher field from a provider. Callers get one through create() and call
 * injectMembers() on an existing fragment.
 */
package com.welbetia.ui.fragments;

import com.welbetia.store.http.SubscriptionsDetailFetcher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConfirmationFragmentInjectorFactory implements MembersInjector<SubscriptionConfirmationFragment> {
    private final Provider<SubscriptionsDetailFetcher> subscriptionsFetcherProvider;

    @Override
    public final void injectMembers(SubscriptionConfirmationFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The provider is asked on every call, so whether fragments share one fetcher depends on
        // the provider's scope.
        instance.subscriptionsFetcher = subscriptionsFetcherProvider.get();
    }

    private ConfirmationFragmentInjectorFactory(final Provider<SubscriptionsDetailFetcher> subscriptionsFetcherProvider) {
        assert subscriptionsFetcherProvider != null;
        this.subscriptionsFetcherProvider = subscriptionsFetcherProvider;
    }

    public static MembersInjector<SubscriptionConfirmationFragment> create(
            final Provider<SubscriptionsDetailFetcher> subscriptionsFetcherProvider) {
        return new ConfirmationFragmentInjectorFactory(subscriptionsFetcherProvider);
    }
}
