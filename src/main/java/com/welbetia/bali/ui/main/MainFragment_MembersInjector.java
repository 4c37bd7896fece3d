package com.welbetia.bali.ui.main;

import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.messages.validation.SafeValidator;

/**
 * Sets tracker and messageManager on a MainFragment from the providers it was created with.
 */
public final class MainFragment_MembersInjector implements a.a_2 {
  private final javax.a.a_2<AnalyticsTracker> trackerProvider;
  private final javax.a.a_2<SafeValidator> messageManagerProvider;

  @Override
  public final void a(Object instance) {
    MainFragment mainFragment = (MainFragment) instance;
    // Casting null succeeds, so a null instance has to be rejected explicitly here.
    if (mainFragment == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    mainFragment.tracker = trackerProvider.a();
    mainFragment.messageManager = messageManagerProvider.a();
  }

  private MainFragment_MembersInjector(
      javax.a.a_2<AnalyticsTracker> trackerProvider,
      javax.a.a_2<SafeValidator> messageManagerProvider) {
    // Asserts run only when assertions are enabled. Otherwise a null provider is accepted here and
    // fails later when a() dereferences it.
    assert trackerProvider != null;
    this.trackerProvider = trackerProvider;
    assert messageManagerProvider != null;
    this.messageManagerProvider = messageManagerProvider;
  }

  public static a.a_2<MainFragment> create(
      javax.a.a_2<AnalyticsTracker> trackerProvider,
      javax.a.a_2<SafeValidator> messageManagerProvider) {
    return new MainFragment_MembersInjector(trackerProvider, messageManagerProvider);
  }
}
