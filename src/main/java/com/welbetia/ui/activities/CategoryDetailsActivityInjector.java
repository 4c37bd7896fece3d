/*
 * Assigns an AnalyticsTracker and a DataStore to a CategoryDetailsActivity, one get() from each
 * stored provider per injectMembers call, tracker before repository.
 */
package com.welbetia.ui.activities;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.MembersInjector;

/**
 * Fills CategoryDetailsActivity's injected fields (tracker, repository) from the component's providers.
 */
public final class CategoryDetailsActivityInjector implements MembersInjector<CategoryDetailsActivity> {
    private final Provider<AnalyticsTracker> analyticsTrackerProvider;
    private final Provider<DataStore> dataStoreProvider;

    @Override
    public void injectMembers(CategoryDetailsActivity instance) {
        // A null activity throws NullPointerException before either provider is touched, so no
        // provider value is fetched for nothing.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.tracker = analyticsTrackerProvider.get();
        instance.repository = dataStoreProvider.get();
    }

    private CategoryDetailsActivityInjector(Provider<AnalyticsTracker> analyticsTrackerProvider, Provider<DataStore> dataStoreProvider) {
        this.analyticsTrackerProvider = analyticsTrackerProvider;
        this.dataStoreProvider = dataStoreProvider;
    }

    /**
     * The constructor is private, so this factory is the way to build one; the providers are
     * stored as given, without null checks.
     */
    public static MembersInjector<CategoryDetailsActivity> create(Provider<AnalyticsTracker> analyticsTrackerProvider, Provider<DataStore> dataStoreProvider) {
        return new CategoryDetailsActivityInjector(analyticsTrackerProvider, dataStoreProvider);
    }
}
