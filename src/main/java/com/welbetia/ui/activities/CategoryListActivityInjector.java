/*
 * Assigns an AnalyticsTracker and a DataStore to a CategoryListActivity, calling get() on each
 * stored provider once per injectMembers call, analytics first, then categoryStore.
 */
package com.welbetia.ui.activities;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.MembersInjector;

/**
 * Fills CategoryListActivity's injected fields (analytics, categoryStore) from the component's providers.
 */
public final class CategoryListActivityInjector implements MembersInjector<CategoryListActivity> {
    private final Provider<AnalyticsTracker> analyticsTrackerProvider;
    private final Provider<DataStore> dataStoreProvider;

    @Override
    public void injectMembers(CategoryListActivity instance) {
        // Null is rejected with NullPointerException before any provider is asked for a value.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Each injection asks the providers again, so whether two activities share one tracker or
        // store is decided by the provider, not here.
        instance.analytics = analyticsTrackerProvider.get();
        instance.categoryStore = dataStoreProvider.get();
    }

    private CategoryListActivityInjector(Provider<AnalyticsTracker> analyticsTrackerProvider, Provider<DataStore> dataStoreProvider) {
        this.analyticsTrackerProvider = analyticsTrackerProvider;
        this.dataStoreProvider = dataStoreProvider;
    }

    public static MembersInjector<CategoryListActivity> create(Provider<AnalyticsTracker> analyticsTrackerProvider, Provider<DataStore> dataStoreProvider) {
        return new CategoryListActivityInjector(analyticsTrackerProvider, dataStoreProvider);
    }
}
