/*
 * A Dagger members injector for UpdatesFragment. It first passes the fragment and the validator
 * provider to MonitoredFragmentInjector.injectMessages, then sets this class's own fields. It is
 * built only through create().
 */
package com.welbetia.ui.fragments;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.bali.ui.main.base.MonitoredFragmentInjector;
import com.welbetia.messages.validation.SafeValidator;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MessagingFragmentInjectorFactory implements MembersInjector<UpdatesFragment> {
    private final Provider<SafeValidator> messageServiceProvider;
    private final Provider<AnalyticsTracker> eventBusProvider;

    @Override
    public final void injectMembers(UpdatesFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The shared base injection runs before this class's own fields. The same validator
        // provider goes there and is used again below, so it is asked at least once here.
        MonitoredFragmentInjector.injectMessages(instance, messageServiceProvider);
        // Field and provider names differ: requestManager gets the AnalyticsTracker from
        // eventBusProvider, and messageService gets the SafeValidator from messageServiceProvider.
        instance.requestManager = eventBusProvider.get();
        instance.messageService = messageServiceProvider.get();
    }

    private MessagingFragmentInjectorFactory(
            final Provider<SafeValidator> messageServiceProvider,
            final Provider<AnalyticsTracker> eventBusProvider) {
        assert messageServiceProvider != null;
        this.messageServiceProvider = messageServiceProvider;
        assert eventBusProvider != null;
        this.eventBusProvider = eventBusProvider;
    }

    public static MembersInjector<UpdatesFragment> create(
            final Provider<SafeValidator> messageServiceProvider,
            final Provider<AnalyticsTracker> eventBusProvider) {
        return new MessagingFragmentInjectorFactory(messageServiceProvider, eventBusProvider);
    }
}
