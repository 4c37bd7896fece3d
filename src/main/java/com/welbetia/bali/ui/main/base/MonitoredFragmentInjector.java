package com.welbetia.bali.ui.main.base;

import com.welbetia.messages.validation.SafeValidator;

public final class MonitoredFragmentInjector implements a.a_2 {

    private javax.a.a_2<SafeValidator> messagesProvider;

    @Override
    public final void a(final Object instance) {
        // The cast runs first, so a non-MonitoredFragment throws ClassCastException, while null
        // passes the cast and reaches the check.
        MonitoredFragment target = (MonitoredFragment) instance;
        if (target == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        target.messageRepository = messagesProvider.a();
    }

    public static void injectMessages(MonitoredFragment instance, javax.a.a_2<SafeValidator> messagesProvider) {
        // Unlike a, no null check is made here.
        instance.messageRepository = messagesProvider.a();
    }
}
