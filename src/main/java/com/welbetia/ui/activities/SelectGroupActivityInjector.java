/*
 * Injects a SelectGroupActivity's groupStore field from a single ContactStore provider through
 * Dagger members injection. create wraps the provider, and injectMembers reads it once per call.
 */
package com.welbetia.ui.activities;

import com.welbetia.calendar.ContactStore;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class SelectGroupActivityInjector implements MembersInjector {
    private final Provider<ContactStore> groupProvider;

    @Override
    public final void injectMembers(Object obj) {
        SelectGroupActivity selectGroupActivity = (SelectGroupActivity) obj;
        if (selectGroupActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // get() runs on every injection, so sharing depends on the provider's binding.
        selectGroupActivity.groupStore = this.groupProvider.get();
    }

    private SelectGroupActivityInjector(Provider<ContactStore> groupProvider) {
        assert groupProvider != null;
        this.groupProvider = groupProvider;
    }

    public static MembersInjector<SelectGroupActivity> create(Provider<ContactStore> groupProvider) {
        return new SelectGroupActivityInjector(groupProvider);
    }
}
