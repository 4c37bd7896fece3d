/*
 * Sets two fields on a GroupParticipantDetailsActivity through Dagger members injection.
 * repository comes from the ContactStore provider and avatarSource from the DataStore provider.
 * create stores both providers, and each injectMembers call reads each provider once.
 */
package com.welbetia.ui.activities;

import com.welbetia.calendar.ContactStore;
import com.welbetia.model.DataStore;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class GroupParticipantDetailsActivityInjector implements MembersInjector {
    private final Provider<ContactStore> groupProvider;
    private final Provider<DataStore> accountProvider;

    @Override
    public final void injectMembers(Object obj) {
        GroupParticipantDetailsActivity groupParticipantDetailsActivity = (GroupParticipantDetailsActivity) obj;
        if (groupParticipantDetailsActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        groupParticipantDetailsActivity.repository = this.groupProvider.get();
        groupParticipantDetailsActivity.avatarSource = this.accountProvider.get();
    }

    private GroupParticipantDetailsActivityInjector(Provider<ContactStore> groupProvider, Provider<DataStore> accountProvider) {
        // These checks are asserts only, so with assertions disabled a null provider is stored and
        // fails with NullPointerException at the first injection.
        assert groupProvider != null;
        this.groupProvider = groupProvider;
        assert accountProvider != null;
        this.accountProvider = accountProvider;
    }

    public static MembersInjector<GroupParticipantDetailsActivity> create(Provider<ContactStore> groupProvider, Provider<DataStore> accountProvider) {
        return new GroupParticipantDetailsActivityInjector(groupProvider, accountProvider);
    }
}
