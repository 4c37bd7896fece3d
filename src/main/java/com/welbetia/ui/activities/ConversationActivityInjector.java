/*
 * Fills the four injected fields of a ConversationActivity from four providers through Dagger
 * members injection. The private constructor means the static create factory is the only way to
 * build one; it stores the providers. Each later injectMembers call reads every provider once and
 * writes each value into its matching field.
 */
package com.welbetia.ui.activities;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.model.DataStore;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.coreconfig.RemoteConfig;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class ConversationActivityInjector implements MembersInjector {
    private final Provider<DataStore> accountProvider;
    private final Provider<AnalyticsTracker> settingsProvider;
    private final Provider<SafeValidator> messageProvider;
    private final Provider<RemoteConfig> lookupProvider;

    @Override
    public final void injectMembers(Object obj) {
        // The cast runs before the null check. A null passes the cast and then hits the explicit
        // exception, while an object of another type fails here with ClassCastException.
        ConversationActivity conversationActivity = (ConversationActivity) obj;
        if (conversationActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        conversationActivity.dataStore = this.accountProvider.get();
        conversationActivity.analyticsService = this.settingsProvider.get();
        conversationActivity.featureFlags = this.messageProvider.get();
        conversationActivity.remoteConfig = this.lookupProvider.get();
    }

    private ConversationActivityInjector(Provider<DataStore> accountProvider, Provider<AnalyticsTracker> settingsProvider, Provider<SafeValidator> messageProvider, Provider<RemoteConfig> lookupProvider) {
        // The providers are checked only by assert, so with assertions off a null provider is
        // stored and fails at its first get().
        assert accountProvider != null;
        this.accountProvider = accountProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
        assert messageProvider != null;
        this.messageProvider = messageProvider;
        assert lookupProvider != null;
        this.lookupProvider = lookupProvider;
    }

    public static MembersInjector<ConversationActivity> create(Provider<DataStore> accountProvider, Provider<AnalyticsTracker> settingsProvider, Provider<SafeValidator> messageProvider, Provider<RemoteConfig> lookupProvider) {
        return new ConversationActivityInjector(accountProvider, settingsProvider, messageProvider, lookupProvider);
    }
}
