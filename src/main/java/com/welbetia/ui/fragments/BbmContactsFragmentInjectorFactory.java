/*
 * Supplies a BbmContactsFragment with its chat events tracker: create wraps a provider in this
 * injector, and each injectMembers call asks that provider for a value and stores it in the
 * fragment's field.
 */
package com.welbetia.ui.fragments;

import com.welbetia.analytics.ChatEvents;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills a BbmContactsFragment's chat events tracker on every injection.
 */
public final class BbmContactsFragmentInjectorFactory implements MembersInjector<BbmContactsFragment> {
    /**
     * Asked once per injection, so each injected fragment gets whatever the provider returns at
     * that moment.
     */
    private final Provider<ChatEvents> chatEventsProvider;

    private BbmContactsFragmentInjectorFactory(Provider<ChatEvents> chatEventsProvider) {
        assert chatEventsProvider != null;
        this.chatEventsProvider = chatEventsProvider;
    }

    @Override
    public final void injectMembers(BbmContactsFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.chatEvents = chatEventsProvider.get();
    }

    public static MembersInjector<BbmContactsFragment> create(Provider<ChatEvents> chatEventsProvider) {
        return new BbmContactsFragmentInjectorFactory(chatEventsProvider);
    }
}
