/*
 * Injects three fields of a ReceivedPendingInviteActivity through Dagger members injection.
 * dataStore comes from the DataStore provider, identityProvider from a provider of
 * Holder<AccountState.IdentityState> and analytics from the FabricEventHolder provider. create is
 * the only way to build the injector, and every injectMembers call reads all three providers once,
 * in that order.
 */
package com.welbetia.ui.activities;

import com.welbetia.async.Holder;
import com.welbetia.analytics.FabricEventHolder;
import com.welbetia.model.DataStore;
import com.welbetia.nativeservice.AccountState;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class ReceivedPendingInviteActivityInjector implements MembersInjector {
    private final Provider<DataStore> accountProvider;
    /**
     * This provider yields a Holder of the identity state, not the state itself, so the activity
     * receives the holder object.
     */
    private final Provider<Holder<AccountState.IdentityState>> pendingInviteProvider;
    private final Provider<FabricEventHolder> fabricEventProvider;

    @Override
    public final void injectMembers(Object obj) {
        // The cast comes first; a null is caught by the explicit check, while an object of another
        // type throws ClassCastException.
        ReceivedPendingInviteActivity receivedPendingInviteActivity = (ReceivedPendingInviteActivity) obj;
        if (receivedPendingInviteActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        receivedPendingInviteActivity.dataStore = this.accountProvider.get();
        receivedPendingInviteActivity.identityProvider = this.pendingInviteProvider.get();
        receivedPendingInviteActivity.analytics = this.fabricEventProvider.get();
    }

    private ReceivedPendingInviteActivityInjector(Provider<DataStore> accountProvider, Provider<Holder<AccountState.IdentityState>> pendingInviteProvider, Provider<FabricEventHolder> fabricEventProvider) {
        // The asserts run only when assertions are enabled in the JVM.
        assert accountProvider != null;
        this.accountProvider = accountProvider;
        assert pendingInviteProvider != null;
        this.pendingInviteProvider = pendingInviteProvider;
        assert fabricEventProvider != null;
        this.fabricEventProvider = fabricEventProvider;
    }

    public static MembersInjector<ReceivedPendingInviteActivity> create(Provider<DataStore> accountProvider, Provider<Holder<AccountState.IdentityState>> pendingInviteProvider, Provider<FabricEventHolder> fabricEventProvider) {
        return new ReceivedPendingInviteActivityInjector(accountProvider, pendingInviteProvider, fabricEventProvider);
    }
}
