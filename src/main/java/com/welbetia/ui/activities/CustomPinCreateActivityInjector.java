/*
 * Injects a CustomPinCreateActivity's vanityPinService field from a single DataStore provider.
 * create wraps the provider, and injectMembers reads it once per call.
 */
package com.welbetia.ui.activities;

import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class CustomPinCreateActivityInjector implements MembersInjector {
    private final Provider<DataStore> accountProvider;

    @Override
    public final void injectMembers(Object obj) {
        CustomPinCreateActivity customPinCreateActivity = (CustomPinCreateActivity) obj;
        if (customPinCreateActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // get() runs on every injection, so whether two activities share one DataStore depends on
        // how the provider is bound.
        customPinCreateActivity.vanityPinService = this.accountProvider.get();
    }

    private CustomPinCreateActivityInjector(Provider<DataStore> accountProvider) {
        assert accountProvider != null;
        this.accountProvider = accountProvider;
    }

    public static MembersInjector<CustomPinCreateActivity> create(Provider<DataStore> accountProvider) {
        return new CustomPinCreateActivityInjector(accountProvider);
    }
}
