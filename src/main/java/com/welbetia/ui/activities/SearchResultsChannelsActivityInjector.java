/*
 * Injects a SearchResultsChannelsActivity's channelRepository field from a single DataStore
 * provider through Dagger members injection. create wraps the provider, and injectMembers reads it
 * once per call.
 */
package com.welbetia.ui.activities;

import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class SearchResultsChannelsActivityInjector implements MembersInjector {
    private final Provider<DataStore> accountProvider;

    @Override
    public final void injectMembers(Object obj) {
        SearchResultsChannelsActivity searchResultsChannelsActivity = (SearchResultsChannelsActivity) obj;
        if (searchResultsChannelsActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // get() runs on each call, so the provider's binding decides whether activities share one
        // DataStore.
        searchResultsChannelsActivity.channelRepository = this.accountProvider.get();
    }

    private SearchResultsChannelsActivityInjector(Provider<DataStore> accountProvider) {
        assert accountProvider != null;
        this.accountProvider = accountProvider;
    }

    public static MembersInjector<SearchResultsChannelsActivity> create(Provider<DataStore> accountProvider) {
        return new SearchResultsChannelsActivityInjector(accountProvider);
    }
}
