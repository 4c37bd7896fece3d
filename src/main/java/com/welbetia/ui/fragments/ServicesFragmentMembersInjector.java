/*
 * Fills the injected fields of ServicesFragment from five providers. The create factory is the
 * only way to build it, and each provider is asserted non-null there. injectMembers first passes
 * the message provider to MonitoredFragmentInjector, then calls each remaining provider once and
 * assigns the results to the fragment's package-private fields.
 */
package com.welbetia.ui.fragments;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.bali.ui.main.base.MonitoredFragmentInjector;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.model.DataStore;
import com.welbetia.store.ServicesAssetsLoader;
import com.welbetia.wallet.WalletAvailability;
import dagger.MembersInjector;
import javax.inject.Provider;

public final class ServicesFragmentMembersInjector implements MembersInjector {
  private final Provider<SafeValidator> messageManagerProvider;
  private final Provider<ServicesAssetsLoader> storeManagerProvider;
  private final Provider<WalletAvailability> walletManagerProvider;
  private final Provider<DataStore> stateStoreProvider;
  private final Provider<AnalyticsTracker> analyticsTrackerProvider;

  @Override
  public final void injectMembers(Object instance) {
    // The cast comes first, so a non-ServicesFragment fails with ClassCastException, while null
    // passes the cast and reaches the explicit check.
    ServicesFragment fragment = (ServicesFragment) instance;
    if (fragment == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The base class members are filled before the ServicesFragment fields; each call asks every
    // provider for a value again.
    MonitoredFragmentInjector.injectMessages(fragment, messageManagerProvider);
    fragment.storeManager = storeManagerProvider.get();
    fragment.walletManager = walletManagerProvider.get();
    fragment.stateStore = stateStoreProvider.get();
    fragment.analyticsTracker = analyticsTrackerProvider.get();
  }

  private ServicesFragmentMembersInjector(Provider<SafeValidator> messageManagerProvider,
      Provider<ServicesAssetsLoader> storeManagerProvider,
      Provider<WalletAvailability> walletManagerProvider, Provider<DataStore> stateStoreProvider,
      Provider<AnalyticsTracker> analyticsTrackerProvider) {  
    // These asserts run only when JVM assertions are enabled; otherwise a null provider is stored
    // and fails later in injectMembers.
    assert messageManagerProvider != null;
    this.messageManagerProvider = messageManagerProvider;
    assert storeManagerProvider != null;
    this.storeManagerProvider = storeManagerProvider;
    assert walletManagerProvider != null;
    this.walletManagerProvider = walletManagerProvider;
    assert stateStoreProvider != null;
    this.stateStoreProvider = stateStoreProvider;
    assert analyticsTrackerProvider != null;
    this.analyticsTrackerProvider = analyticsTrackerProvider;
  }

  /**
   * Returns the typed MembersInjector for ServicesFragment, although the class itself implements
   * the raw interface.
   */
  public static MembersInjector<ServicesFragment> create(
      Provider<SafeValidator> messageManagerProvider,
      Provider<ServicesAssetsLoader> storeManagerProvider,
      Provider<WalletAvailability> walletManagerProvider, Provider<DataStore> stateStoreProvider,
      Provider<AnalyticsTracker> analyticsTrackerProvider) {  
      return new ServicesFragmentMembersInjector(messageManagerProvider, storeManagerProvider, walletManagerProvider, stateStoreProvider, analyticsTrackerProvider);
  }
}
