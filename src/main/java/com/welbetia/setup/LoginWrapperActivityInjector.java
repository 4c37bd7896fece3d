/*
 * Dagger members injector that fills the analyticsTracker field of a LoginWrapperActivity. create
 * wraps the provider, and each injectMembers call asks that provider for a value with get.
 */
package com.welbetia.setup;

import com.welbetia.analytics.AnalyticsTracker;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class LoginWrapperActivityInjector implements MembersInjector<LoginWrapperActivity> {
  private final Provider<AnalyticsTracker> accountProvider;

  @Override
  public final void injectMembers(final LoginWrapperActivity instance) {
    // The null check runs before get, so a null instance throws without touching the provider.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.analyticsTracker = this.accountProvider.get();
  }

  /**
   * The assert only runs when assertions are enabled, so a null provider can otherwise get
   * through.
   */
  private LoginWrapperActivityInjector(
          Provider<AnalyticsTracker> accountProvider) {  assert accountProvider != null;
    this.accountProvider = accountProvider;
  }

  public static MembersInjector<LoginWrapperActivity> create(
      Provider<AnalyticsTracker> accountProvider) {
    return new LoginWrapperActivityInjector(accountProvider);
  }

}
