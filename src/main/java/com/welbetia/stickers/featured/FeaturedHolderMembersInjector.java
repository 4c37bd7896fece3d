/*
 * Dagger member injector that fills the two injected fields of a FeaturedStickersFragment, asking
 * each provider for a value on every call. create wraps the two providers. injectMembers casts its
 * argument first, so any other type throws ClassCastException and null throws
 * NullPointerException.
 */
package com.welbetia.stickers.featured;

import com.welbetia.model.DataStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FeaturedHolderMembersInjector implements MembersInjector {
    private final Provider<FeaturedStickerPresenter> viewModelProvider;
    private final Provider<DataStore> analyticsProvider;

    @Override
    public final void injectMembers(Object obj) {
        FeaturedStickersFragment featuredStickersFragment = (FeaturedStickersFragment) obj;
        if (featuredStickersFragment == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        featuredStickersFragment.presenter = viewModelProvider.get();
        featuredStickersFragment.mBbmdsModel = analyticsProvider.get();
    }

    private FeaturedHolderMembersInjector(Provider<FeaturedStickerPresenter> viewModelProvider, Provider<DataStore> analyticsProvider) {
        // These asserts run only when the JVM has assertions enabled; otherwise null providers are
        // stored and fail inside injectMembers.
        assert viewModelProvider != null;
        this.viewModelProvider = viewModelProvider;
        assert analyticsProvider != null;
        this.analyticsProvider = analyticsProvider;
    }

    public static MembersInjector<FeaturedStickersFragment> create(Provider<FeaturedStickerPresenter> viewModelProvider, Provider<DataStore> analyticsProvider) {
        return new FeaturedHolderMembersInjector(viewModelProvider, analyticsProvider);
    }
}
