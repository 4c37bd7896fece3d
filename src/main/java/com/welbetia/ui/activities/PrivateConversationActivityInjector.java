/*
 * Injects two fields of a PrivateConversationActivity through Dagger members injection.
 * featureFlags comes from the SafeValidator provider and mediaCache from the AnalyticsTracker
 * provider. create builds the injector around both providers.
 */
package com.welbetia.ui.activities;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.messages.validation.SafeValidator;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class PrivateConversationActivityInjector implements MembersInjector {
    private final Provider<SafeValidator> messageProvider;
    private final Provider<AnalyticsTracker> settingsProvider;

    @Override
    public final void injectMembers(Object obj) {
        // A null target passes this cast and then meets the explicit NullPointerException, while a
        // wrong type fails here with ClassCastException.
        PrivateConversationActivity privateConversationActivity = (PrivateConversationActivity) obj;
        if (privateConversationActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        privateConversationActivity.featureFlags = this.messageProvider.get();
        privateConversationActivity.mediaCache = this.settingsProvider.get();
    }

    private PrivateConversationActivityInjector(Provider<SafeValidator> messageProvider, Provider<AnalyticsTracker> settingsProvider) {
        // The checks are asserts only, so with assertions off a null provider is stored and fails
        // later at get().
        assert messageProvider != null;
        this.messageProvider = messageProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
    }

    public static MembersInjector<PrivateConversationActivity> create(Provider<SafeValidator> messageProvider, Provider<AnalyticsTracker> settingsProvider) {
        return new PrivateConversationActivityInjector(messageProvider, settingsProvider);
    }
}
