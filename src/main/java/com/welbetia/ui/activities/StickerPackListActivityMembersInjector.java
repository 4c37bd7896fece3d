/*
 * Gives a StickerPackListActivity its PaymentController and StickerPackLogger. create stores the
 * two providers, and each injectMembers call takes one value from each provider and assigns them
 * to mPaymentController and mTracker.
 */
package com.welbetia.ui.activities;

import com.welbetia.analytics.StickerPackLogger;
import com.welbetia.store.PaymentController;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class StickerPackListActivityMembersInjector implements MembersInjector<StickerPackListActivity> {
  private final Provider<PaymentController> storeProvider;

  private final Provider<StickerPackLogger> trackerProvider;

  @Override
  public void injectMembers(StickerPackListActivity instance) {
    // A null activity is rejected before either provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mPaymentController = storeProvider.get();
    instance.mTracker = trackerProvider.get();
  }

  private StickerPackListActivityMembersInjector(Provider<PaymentController> storeProvider,
      Provider<StickerPackLogger> trackerProvider) {
    // The asserts run only when assertions are enabled, so a null provider can otherwise be
    // stored.
    assert storeProvider != null;
    this.storeProvider = storeProvider;
    assert trackerProvider != null;
    this.trackerProvider = trackerProvider;
  }

  public static MembersInjector<StickerPackListActivity> create(
      Provider<PaymentController> storeProvider,
      Provider<StickerPackLogger> trackerProvider) {
    return new StickerPackListActivityMembersInjector(storeProvider, trackerProvider);
  }
}
