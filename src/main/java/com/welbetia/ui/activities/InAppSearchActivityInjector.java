/*
 * Injects two fields of an InAppSearchActivity through Dagger members injection. repository comes
 * from the DataStore provider and analytics from the AnalyticsTracker provider. create builds the
 * injector around both providers.
 */
package com.welbetia.ui.activities;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class InAppSearchActivityInjector implements MembersInjector {
    private final Provider<DataStore> accountProvider;
    private final Provider<AnalyticsTracker> settingsProvider;

    @Override
    public final void injectMembers(Object obj) {
        // A null target passes the cast and is rejected just below, while an object of another
        // type throws ClassCastException here.
        InAppSearchActivity inAppSearchActivity = (InAppSearchActivity) obj;
        if (inAppSearchActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        inAppSearchActivity.repository = this.accountProvider.get();
        inAppSearchActivity.analytics = this.settingsProvider.get();
    }

    private InAppSearchActivityInjector(Provider<DataStore> accountProvider, Provider<AnalyticsTracker> settingsProvider) {
        assert accountProvider != null;
        this.accountProvider = accountProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
    }

    public static MembersInjector<InAppSearchActivity> create(Provider<DataStore> accountProvider, Provider<AnalyticsTracker> settingsProvider) {
        return new InAppSearchActivityInjector(accountProvider, settingsProvider);
    }
}
