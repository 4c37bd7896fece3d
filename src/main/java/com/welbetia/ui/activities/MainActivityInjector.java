/*
 * Fills three fields of a MainActivity through Dagger members injection. mFeedLoader comes from
 * the ServicesAssetsLoader provider, mSafeValidator from the SafeValidator provider and mAdsHelper
 * from the AnalyticsTracker provider. create is the only entry point because the constructor is
 * private.
 */
package com.welbetia.ui.activities;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.store.ServicesAssetsLoader;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class MainActivityInjector implements MembersInjector {
    private final Provider<ServicesAssetsLoader> storeProvider;
    private final Provider<SafeValidator> messageProvider;
    private final Provider<AnalyticsTracker> settingsProvider;

    @Override
    public final void injectMembers(Object obj) {
        MainActivity mainActivity = (MainActivity) obj;
        if (mainActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The providers are read in the same order as the create parameters, and each get() runs
        // again on every injectMembers call.
        mainActivity.mFeedLoader = this.storeProvider.get();
        mainActivity.mSafeValidator = this.messageProvider.get();
        mainActivity.mAdsHelper = this.settingsProvider.get();
    }

    /**
     * The asserts take effect only when assertions are enabled, so otherwise a null provider
     * surfaces later as a NullPointerException inside injectMembers.
     */
    private MainActivityInjector(Provider<ServicesAssetsLoader> storeProvider, Provider<SafeValidator> messageProvider, Provider<AnalyticsTracker> settingsProvider) {
        assert storeProvider != null;
        this.storeProvider = storeProvider;
        assert messageProvider != null;
        this.messageProvider = messageProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
    }

    public static MembersInjector<MainActivity> create(Provider<ServicesAssetsLoader> storeProvider, Provider<SafeValidator> messageProvider, Provider<AnalyticsTracker> settingsProvider) {
        return new MainActivityInjector(storeProvider, messageProvider, settingsProvider);
    }
}
