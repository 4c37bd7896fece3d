/*
 * Injects a MeTabFragment: create wraps four providers, and injectMembers first rejects a null
 * fragment, then passes the validator provider itself to MonitoredFragmentInjector.injectMessages
 * before storing one value from each of the other three in presenter, walletManager and
 * walletConfig.
 */
package com.welbetia.ui.fragments;

import com.welbetia.bali.ui.main.base.MonitoredFragmentInjector;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.ui.presenter.MeTabPresenter;
import com.welbetia.wallet.WalletAvailability;
import com.welbetia.wallet.WalletLifecycleCallbacks;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Fills the me tab: the monitored fragment's validator, the presenter, the wallet's callbacks and
 * its availability; each provider is asked on every injection.
 */
public final class MeTabFragmentInjectorFactory implements MembersInjector<MeTabFragment> {
    private final Provider<SafeValidator> messagesProvider;
    private final Provider<MeTabPresenter> presenterProvider;
    private final Provider<WalletLifecycleCallbacks> walletManagerProvider;
    private final Provider<WalletAvailability> walletConfigProvider;

    /**
     * The asserts reject null providers only when the runtime has assertions enabled; otherwise a
     * null one gets through and fails at the first injection.
     */
    private MeTabFragmentInjectorFactory(Provider<SafeValidator> messagesProvider, Provider<MeTabPresenter> presenterProvider,
            Provider<WalletLifecycleCallbacks> walletManagerProvider, Provider<WalletAvailability> walletConfigProvider) {
        assert messagesProvider != null;
        this.messagesProvider = messagesProvider;
        assert presenterProvider != null;
        this.presenterProvider = presenterProvider;
        assert walletManagerProvider != null;
        this.walletManagerProvider = walletManagerProvider;
        assert walletConfigProvider != null;
        this.walletConfigProvider = walletConfigProvider;
    }

    @Override
    public final void injectMembers(MeTabFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The inherited part goes through MonitoredFragmentInjector, which is handed the provider
        // itself rather than a value it returns; it runs before this class's own fields are set.
        MonitoredFragmentInjector.injectMessages(instance, messagesProvider);
        instance.presenter = presenterProvider.get();
        instance.walletManager = walletManagerProvider.get();
        instance.walletConfig = walletConfigProvider.get();
    }

    /**
     * The only way to build this injector, since the constructor is private.
     */
    public static MembersInjector<MeTabFragment> create(Provider<SafeValidator> messagesProvider, Provider<MeTabPresenter> presenterProvider,
            Provider<WalletLifecycleCallbacks> walletManagerProvider, Provider<WalletAvailability> walletConfigProvider) {
        return new MeTabFragmentInjectorFactory(messagesProvider, presenterProvider, walletManagerProvider, walletConfigProvider);
    }
}
