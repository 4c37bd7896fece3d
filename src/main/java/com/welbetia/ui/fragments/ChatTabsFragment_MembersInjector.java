/*
 * Dagger members injector for ChatTabsFragment: after the shared MonitoredFragmentInjector step
 * with the validator provider it sets tabController, the tracker that updateTabMode reads.
 * Instances come only from create.
 */
package com.welbetia.ui.fragments;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.bali.ui.main.base.MonitoredFragmentInjector;
import com.welbetia.messages.validation.SafeValidator;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class ChatTabsFragment_MembersInjector implements MembersInjector<ChatTabsFragment> {
  private final Provider<SafeValidator> messagesProvider;
  private final Provider<AnalyticsTracker> tabControllerProvider;

  @Override
  public void injectMembers(ChatTabsFragment instance) {
    // A null instance fails with an explicit exception before any provider is used.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    MonitoredFragmentInjector.injectMessages(instance, messagesProvider);
    instance.tabController = tabControllerProvider.get();
  }

  private ChatTabsFragment_MembersInjector(
      Provider<SafeValidator> messagesProvider, 
      Provider<AnalyticsTracker> tabControllerProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider is stored and
    // fails at its first get().
    assert messagesProvider != null;
    this.messagesProvider = messagesProvider;
    assert tabControllerProvider != null;
    this.tabControllerProvider = tabControllerProvider;
  }

  public static MembersInjector<ChatTabsFragment> create(
      Provider<SafeValidator> messagesProvider, 
      Provider<AnalyticsTracker> tabControllerProvider) {
    return new ChatTabsFragment_MembersInjector(messagesProvider, tabControllerProvider);
  }

}
