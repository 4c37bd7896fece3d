/*
 * Injects a StartChatActivity's dataManager field from a single DataStore provider through Dagger
 * members injection. create wraps the provider, and injectMembers reads it once per call.
 */
package com.welbetia.ui.activities;

import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class StartChatActivityInjector implements MembersInjector {
    private final Provider<DataStore> accountProvider;

    @Override
    public final void injectMembers(Object obj) {
        StartChatActivity startChatActivity = (StartChatActivity) obj;
        if (startChatActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Each injection calls get() again, so the binding decides whether the instance is shared.
        startChatActivity.dataManager = this.accountProvider.get();
    }

    private StartChatActivityInjector(Provider<DataStore> accountProvider) {
        assert accountProvider != null;
        this.accountProvider = accountProvider;
    }

    public static MembersInjector<StartChatActivity> create(Provider<DataStore> accountProvider) {
        return new StartChatActivityInjector(accountProvider);
    }
}
