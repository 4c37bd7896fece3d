/*
 * Injects a PreviewChannelActivity's repository field from a single DataStore provider through
 * Dagger members injection. create stores the provider, and each injectMembers call reads it once.
 */
package com.welbetia.ui.activities;

import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class PreviewChannelActivityInjector implements MembersInjector {
    private final Provider<DataStore> accountProvider;

    @Override
    public final void injectMembers(Object obj) {
        PreviewChannelActivity previewChannelActivity = (PreviewChannelActivity) obj;
        if (previewChannelActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Because get() is called on each injection, the instance shared between activities
        // depends on the provider's binding.
        previewChannelActivity.repository = this.accountProvider.get();
    }

    private PreviewChannelActivityInjector(Provider<DataStore> accountProvider) {
        assert accountProvider != null;
        this.accountProvider = accountProvider;
    }

    public static MembersInjector<PreviewChannelActivity> create(Provider<DataStore> accountProvider) {
        return new PreviewChannelActivityInjector(accountProvider);
    }
}
