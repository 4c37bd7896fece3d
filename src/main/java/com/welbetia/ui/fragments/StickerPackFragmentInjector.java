/*
 * Fills a StickerDetailFragment's analyticsTracker and detailFetcher from two Dagger providers
 * each time injectMembers is called; create is the only way to build one.
 */
package com.welbetia.ui.fragments;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.store.http.StickerPackDetailFetcher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StickerPackFragmentInjector implements MembersInjector {
    private final Provider<AnalyticsTracker> analyticsProvider;
    private final Provider<StickerPackDetailFetcher> stickerPackDetailFetcherProvider;

    @Override
    public final void injectMembers(Object obj) {
        // Any object other than a StickerDetailFragment fails this cast with ClassCastException,
        // and a null one is rejected just below.
        StickerDetailFragment stickerDetailFragment = (StickerDetailFragment) obj;
        if (stickerDetailFragment == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        stickerDetailFragment.analyticsTracker = this.analyticsProvider.get();
        stickerDetailFragment.detailFetcher = this.stickerPackDetailFetcherProvider.get();
    }

    private StickerPackFragmentInjector(Provider<AnalyticsTracker> analyticsProvider, Provider<StickerPackDetailFetcher> stickerPackDetailFetcherProvider) {
        // These checks run only when assertions are enabled; otherwise a null provider is stored
        // and fails later on get.
        assert analyticsProvider != null;
        this.analyticsProvider = analyticsProvider;
        assert stickerPackDetailFetcherProvider != null;
        this.stickerPackDetailFetcherProvider = stickerPackDetailFetcherProvider;
    }

    public static MembersInjector<StickerDetailFragment> create(Provider<AnalyticsTracker> analyticsProvider, Provider<StickerPackDetailFetcher> stickerPackDetailFetcherProvider) {
        return new StickerPackFragmentInjector(analyticsProvider, stickerPackDetailFetcherProvider);
    }
}
