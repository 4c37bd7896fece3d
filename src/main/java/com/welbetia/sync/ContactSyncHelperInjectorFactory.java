/*
 * Dagger members injector that sets ContactSyncHelper.tracker from a provider; instances come only
 * from create, since the constructor is private.
 */
package com.welbetia.sync;

import com.welbetia.analytics.AnalyticsTracker;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills a ContactSyncHelper's tracker on every injection.
 */
public final class ContactSyncHelperInjectorFactory implements MembersInjector<ContactSyncHelper> {
    private final Provider<AnalyticsTracker> analyticsTrackerProvider;

    private ContactSyncHelperInjectorFactory(Provider<AnalyticsTracker> analyticsTrackerProvider) {
        assert analyticsTrackerProvider != null;
        this.analyticsTrackerProvider = analyticsTrackerProvider;
    }

    @Override
    public final void injectMembers(ContactSyncHelper instance) {
        // A null target throws at once instead of failing on the field write.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The provider is asked on each call, so whether helpers share one tracker depends on how
        // that provider is scoped.
        instance.tracker = analyticsTrackerProvider.get();
    }

    public static MembersInjector<ContactSyncHelper> create(Provider<AnalyticsTracker> analyticsTrackerProvider) {
        return new ContactSyncHelperInjectorFactory(analyticsTrackerProvider);
    }
}
