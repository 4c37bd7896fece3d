/*
 * Copies a validator and an analytics tracker from two providers into a ContactsFragment: create
 * builds the injector, and injectMembers rejects a null fragment, then asks each provider once per
 * call.
 */
package com.welbetia.ui.fragments;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.messages.validation.SafeValidator;

import javax.inject.Provider;

import dagger.MembersInjector;

/**
 * Fills ContactsFragment's injected fields (conversationManager, helper) from the component's
 * providers.
 */
public final class ContactsFragment_MembersInjector implements MembersInjector<ContactsFragment> {
    private final Provider<SafeValidator> safeValidatorProvider;
    private final Provider<AnalyticsTracker> analyticsTrackerProvider;

    @Override
    public void injectMembers(ContactsFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // conversationManager receives the SafeValidator and helper the AnalyticsTracker; the
        // validator provider is asked first.
        instance.conversationManager = safeValidatorProvider.get();
        instance.helper = analyticsTrackerProvider.get();
    }

    /**
     * No null check is made here; a null provider surfaces as a NullPointerException at the first
     * injectMembers call.
     */
    private ContactsFragment_MembersInjector(Provider<SafeValidator> safeValidatorProvider, Provider<AnalyticsTracker> analyticsTrackerProvider) {
        this.safeValidatorProvider = safeValidatorProvider;
        this.analyticsTrackerProvider = analyticsTrackerProvider;
    }

    public static MembersInjector<ContactsFragment> create(Provider<SafeValidator> safeValidatorProvider, Provider<AnalyticsTracker> analyticsTrackerProvider) {
        return new ContactsFragment_MembersInjector(safeValidatorProvider, analyticsTrackerProvider);
    }
}
