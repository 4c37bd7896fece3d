/*
 * Fills five fields of a GroupConversationActivity from four providers through Dagger members
 * injection. create stores the providers, and injectMembers reads them in field order: groupModel
 * from the ContactStore provider, bbmTracker from the AnalyticsTracker provider, featureFlags and
 * config from the SafeValidator provider, and contactImages from the RemoteConfig provider.
 */
package com.welbetia.ui.activities;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.calendar.ContactStore;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.coreconfig.RemoteConfig;

import javax.inject.Provider;

import dagger.MembersInjector;

/**
 * Same shape as the ConversationActivity injector, but dataStore comes from a ContactStore
 * provider and contactImages is filled instead of remoteConfig.
 */
public final class GroupConversationActivityInjector implements MembersInjector {
    private final Provider<ContactStore> groupProvider;
    private final Provider<AnalyticsTracker> settingsProvider;
    private final Provider<SafeValidator> messageProvider;
    private final Provider<RemoteConfig> lookupProvider;

    @Override
    public final void injectMembers(Object obj) {
        // An object of the wrong runtime type fails this cast with ClassCastException before the
        // null check is reached.
        GroupConversationActivity groupConversationActivity = (GroupConversationActivity) obj;
        if (groupConversationActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        groupConversationActivity.groupModel = this.groupProvider.get();
        groupConversationActivity.bbmTracker = this.settingsProvider.get();
        groupConversationActivity.featureFlags = this.messageProvider.get();
        // This calls messageProvider.get() a second time, so featureFlags and config hold the same
        // object only if that provider returns a shared instance.
        groupConversationActivity.config = this.messageProvider.get();
        groupConversationActivity.contactImages = this.lookupProvider.get();
    }

    private GroupConversationActivityInjector(Provider<ContactStore> groupProvider, Provider<AnalyticsTracker> settingsProvider, Provider<SafeValidator> messageProvider, Provider<RemoteConfig> lookupProvider) {
        assert groupProvider != null;
        this.groupProvider = groupProvider;
        assert settingsProvider != null;
        this.settingsProvider = settingsProvider;
        assert messageProvider != null;
        this.messageProvider = messageProvider;
        assert lookupProvider != null;
        this.lookupProvider = lookupProvider;
    }

    public static MembersInjector<GroupConversationActivity> create(Provider<ContactStore> groupProvider, Provider<AnalyticsTracker> settingsProvider, Provider<SafeValidator> messageProvider, Provider<RemoteConfig> lookupProvider) {
        return new GroupConversationActivityInjector(groupProvider, settingsProvider, messageProvider, lookupProvider);
    }
}
