/*
 * Fills the messageRepository field of a MonitoredFragment from a SafeValidator provider, either
 * through an injector built around one provider or through the static helper that takes the
 * provider on each call.
 */
package com.welbetia.bali.ui.main.base;

import com.welbetia.messages.validation.SafeValidator;

public final class MonitoredFragmentInjector implements dagger.MembersInjector<MonitoredFragment> {

    private javax.inject.Provider<SafeValidator> messagesProvider;

    public MonitoredFragmentInjector(javax.inject.Provider<SafeValidator> messagesProvider) {
        this.messagesProvider = messagesProvider;
    }

    @Override
    public final void injectMembers(final MonitoredFragment instance) {
        MonitoredFragment target = (MonitoredFragment) instance;
        // A null instance fails at once with this NullPointerException, before any provider
        // lookup.
        if (target == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        target.messageRepository = messagesProvider.get();
    }

    public static void injectMessages(MonitoredFragment instance, javax.inject.Provider<SafeValidator> messagesProvider) {
        instance.messageRepository = messagesProvider.get();
    }
}
