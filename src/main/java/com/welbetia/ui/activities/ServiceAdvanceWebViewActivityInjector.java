/*
 * Injects three fields of a ServiceAdvanceWebViewActivity through Dagger members injection.
 * webTokenManager comes from the DataStore provider, walletHandler from the
 * WalletLifecycleCallbacks provider and urlPatternMatcher from the WalletAvailability provider.
 * create stores the providers, and each injectMembers call reads them in that order.
 */
package com.welbetia.ui.activities;

import com.welbetia.model.DataStore;
import com.welbetia.wallet.WalletAvailability;
import com.welbetia.wallet.WalletLifecycleCallbacks;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class ServiceAdvanceWebViewActivityInjector implements MembersInjector {
    private final Provider<DataStore> accountProvider;
    private final Provider<WalletLifecycleCallbacks> walletProvider;
    private final Provider<WalletAvailability> walletStateProvider;

    @Override
    public final void injectMembers(Object obj) {
        // A null target passes the cast and is rejected below, while an object of another type
        // fails here with ClassCastException.
        ServiceAdvanceWebViewActivity serviceAdvanceWebViewActivity = (ServiceAdvanceWebViewActivity) obj;
        if (serviceAdvanceWebViewActivity == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        serviceAdvanceWebViewActivity.webTokenManager = this.accountProvider.get();
        serviceAdvanceWebViewActivity.walletHandler = this.walletProvider.get();
        serviceAdvanceWebViewActivity.urlPatternMatcher = this.walletStateProvider.get();
    }

    private ServiceAdvanceWebViewActivityInjector(Provider<DataStore> accountProvider, Provider<WalletLifecycleCallbacks> walletProvider, Provider<WalletAvailability> walletStateProvider) {
        // These asserts take effect only with assertions enabled, so otherwise a null provider is
        // stored and surfaces as a NullPointerException during injection.
        assert accountProvider != null;
        this.accountProvider = accountProvider;
        assert walletProvider != null;
        this.walletProvider = walletProvider;
        assert walletStateProvider != null;
        this.walletStateProvider = walletStateProvider;
    }

    public static MembersInjector<ServiceAdvanceWebViewActivity> create(Provider<DataStore> accountProvider, Provider<WalletLifecycleCallbacks> walletProvider, Provider<WalletAvailability> walletStateProvider) {
        return new ServiceAdvanceWebViewActivityInjector(accountProvider, walletProvider, walletStateProvider);
    }
}
