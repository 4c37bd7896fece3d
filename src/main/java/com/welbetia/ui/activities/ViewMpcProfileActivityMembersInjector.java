/*
 * Dagger members injector that sets a ViewMpcProfileActivity's mpcService field from a DataStore
 * provider. create wraps the provider, and each injectMembers call asks it for a value and assigns
 * it.
 */
package com.welbetia.ui.activities;

import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class ViewMpcProfileActivityMembersInjector implements MembersInjector<ViewMpcProfileActivity> {
    private final Provider<DataStore> serviceProvider;
    
    private ViewMpcProfileActivityMembersInjector(Provider<DataStore> serviceProvider) {
        // The assert is skipped when assertions are off, leaving a null provider to fail later in
        // injectMembers.
        assert serviceProvider != null;
        this.serviceProvider = serviceProvider;
    }
    
    @Override
    public final void injectMembers(ViewMpcProfileActivity instance) {
        // A null target is rejected with a NullPointerException before the provider is called.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.mpcService = serviceProvider.get();
    }
    
    public static MembersInjector<ViewMpcProfileActivity> create(Provider<DataStore> serviceProvider) {
        return new ViewMpcProfileActivityMembersInjector(serviceProvider);
    }
    
}
