/*
 * Dagger members injector built only through create, since the constructor is private; it holds
 * one DataStore provider and calls get() on it once per injectMembers call.
 */
package com.welbetia.ui.activities;

import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.MembersInjector;

/**
 * Fills ViewMpcProfileActivity's injected fields (mpcService) from the component's providers.
 */
public final class ViewMpcProfileActivityInjector implements MembersInjector<ViewMpcProfileActivity> {
    private final Provider<DataStore> dataStoreProvider;

    @Override
    public void injectMembers(ViewMpcProfileActivity instance) {
        // Checked before the provider is called, so a null instance fails without fetching a
        // DataStore.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.mpcService = dataStoreProvider.get();
    }

    private ViewMpcProfileActivityInjector(Provider<DataStore> dataStoreProvider) {
        this.dataStoreProvider = dataStoreProvider;
    }

    public static MembersInjector<ViewMpcProfileActivity> create(Provider<DataStore> dataStoreProvider) {
        return new ViewMpcProfileActivityInjector(dataStoreProvider);
    }
}
