/*
 * Supplies a PresenceFragment with a message validator and a contacts store: create wraps the two
 * providers, and injectMembers rejects a null fragment, then asks each provider once and stores
 * the results.
 */
package com.welbetia.ui.fragments;

import com.welbetia.calendar.ContactStore;
import com.welbetia.messages.validation.SafeValidator;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills a PresenceFragment's validator and contacts store on every injection.
 */
public final class PresenceFragmentInjectorFactory implements MembersInjector<PresenceFragment> {
    private final Provider<SafeValidator> safeValidatorProvider;
    private final Provider<ContactStore> contactStoreProvider;

    /**
     * The asserts check for null providers only when assertions are enabled in the runtime.
     */
    private PresenceFragmentInjectorFactory(Provider<SafeValidator> safeValidatorProvider, Provider<ContactStore> contactStoreProvider) {
        assert safeValidatorProvider != null;
        this.safeValidatorProvider = safeValidatorProvider;
        assert contactStoreProvider != null;
        this.contactStoreProvider = contactStoreProvider;
    }

    @Override
    public final void injectMembers(PresenceFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The validator is requested before the contacts store; if the validator provider throws,
        // the store field stays unset.
        instance.validator = safeValidatorProvider.get();
        instance.contactStore = contactStoreProvider.get();
    }

    public static MembersInjector<PresenceFragment> create(Provider<SafeValidator> safeValidatorProvider, Provider<ContactStore> contactStoreProvider) {
        return new PresenceFragmentInjectorFactory(safeValidatorProvider, contactStoreProvider);
    }
}
