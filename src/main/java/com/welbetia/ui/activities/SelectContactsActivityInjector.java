/*
 * Injects two fields of a SelectContactsActivity through Dagger members injection. dataStore comes
 * from the DataStore provider and eventLogger from the AnalyticsTracker provider. create stores
 * both providers for later injectMembers calls.
 */
package com.welbetia.ui.activities;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class SelectContactsActivityInjector implements MembersInjector {
    private final Provider<DataStore> accountProvider;
    private final Provider<AnalyticsTracker> settingsProvider;

    @Override
    public final void injectMembers(Object obj) {
        SelectContactsActivity selectContactsActivity = (SelectContactsActivity) obj;
        if (selectContactsActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        selectContactsActivity.dataStore = this.accountProvider.get();
        selectContactsActivity.eventLogger = this.settingsProvider.get();
    }

    private SelectContactsActivityInjector(Provider<DataStore> accountProvider, Provider<AnalyticsTracker> settingsProvider) {
        // The providers are checked only by assert, so with assertions off a null provider fails
        // later at the first injection.
        assert accountProvider != null;
        this.accountProvider = accountProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
    }

    public static MembersInjector<SelectContactsActivity> create(Provider<DataStore> accountProvider, Provider<AnalyticsTracker> settingsProvider) {
        return new SelectContactsActivityInjector(accountProvider, settingsProvider);
    }
}
