/*
 * Fills the two injected fields of a MainFragment from providers. create stores a tracker provider
 * and a message-manager provider. Each injectMembers call asks both providers for a value and
 * assigns the results to the fragment.
 */
package com.welbetia.bali.ui.main;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.messages.validation.SafeValidator;

public final class MainFragment_MembersInjector implements dagger.MembersInjector<MainFragment> {
  private final javax.inject.Provider<AnalyticsTracker> trackerProvider;
  private final javax.inject.Provider<SafeValidator> messageManagerProvider;

  @Override
  public final void injectMembers(MainFragment instance) {
    MainFragment mainFragment = (MainFragment) instance;
    // A null fragment throws NullPointerException before either provider is asked.
    if (mainFragment == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    mainFragment.tracker = trackerProvider.get();
    mainFragment.messageManager = messageManagerProvider.get();
  }

  private MainFragment_MembersInjector(
      javax.inject.Provider<AnalyticsTracker> trackerProvider,
      javax.inject.Provider<SafeValidator> messageManagerProvider) {
    // These asserts run only when Java assertions are enabled. Otherwise a null provider is stored
    // and only fails when injectMembers calls get on it.
    assert trackerProvider != null;
    this.trackerProvider = trackerProvider;
    assert messageManagerProvider != null;
    this.messageManagerProvider = messageManagerProvider;
  }

  public static dagger.MembersInjector<MainFragment> create(
      javax.inject.Provider<AnalyticsTracker> trackerProvider,
      javax.inject.Provider<SafeValidator> messageManagerProvider) {
    return new MainFragment_MembersInjector(trackerProvider, messageManagerProvider);
  }
}
