/*
 * A Dagger MembersInjector for ContactsFragment, built by create from a SafeValidator provider and
 * an AnalyticsTracker provider. injectMembers first passes the validator provider to
 * MonitoredFragmentInjector for the base fields. It then sets the fragment's helper and
 * conversationManager from fresh get calls on the providers.
 */
package com.welbetia.ui.fragments;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.bali.ui.main.base.MonitoredFragmentInjector;
import com.welbetia.messages.validation.SafeValidator;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class FragmentMembersInjector implements MembersInjector<ContactsFragment> {
    private final Provider<SafeValidator> messagesProvider;
    private final Provider<AnalyticsTracker> clientProvider;
    @Override
    public final void injectMembers(final ContactsFragment contactsFragment) {
        // A null fragment is rejected with NullPointerException before any provider is used.
        if (contactsFragment == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // Base-class injection runs before the fields declared in ContactsFragment itself are
            // assigned.
            MonitoredFragmentInjector.injectMessages(contactsFragment, messagesProvider);
            contactsFragment.helper = clientProvider.get();
            contactsFragment.conversationManager = messagesProvider.get();
        }
    }

    private FragmentMembersInjector(final Provider<SafeValidator> messages, final Provider<AnalyticsTracker> client) {
        // These asserts only run when the JVM has assertions enabled; otherwise null providers are
        // accepted and fail later in injectMembers.
        assert messages != null;
        this.messagesProvider = messages;
        assert client != null;
        this.clientProvider = client;
    }

    public static MembersInjector<ContactsFragment> create(Provider<SafeValidator> messages,
            Provider<AnalyticsTracker> client) {
        return new FragmentMembersInjector(messages, client);
    }
}
