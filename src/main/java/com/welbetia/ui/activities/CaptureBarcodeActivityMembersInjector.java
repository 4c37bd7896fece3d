/*
 * Fills the three injectable fields of a CaptureBarcodeActivity from Dagger providers. create
 * stores the providers, and each injectMembers call asks every provider for a value through get
 * and writes it into the activity, so a repeated injection fetches new values.
 */
package com.welbetia.ui.activities;

import com.welbetia.calendar.ContactStore;
import com.welbetia.model.DataStore;
import com.welbetia.util.ShareHelper;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class CaptureBarcodeActivityMembersInjector implements MembersInjector<CaptureBarcodeActivity> {
  private final Provider<ShareHelper> shareHelperProvider;

  private final Provider<DataStore> serviceProvider;

  private final Provider<ContactStore> messageProvider;

  @Override
  public void injectMembers(CaptureBarcodeActivity instance) {
    // A null instance fails here, before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.shareHelper = shareHelperProvider.get();
    // The pairing is by type, not by name: the DataStore goes into userRepository and the
    // ContactStore into requestManager, matching the constructor's argument order.
    instance.userRepository = serviceProvider.get();
    instance.requestManager = messageProvider.get();
  }

  private CaptureBarcodeActivityMembersInjector(Provider<ShareHelper> shareHelperProvider,
      Provider<DataStore> serviceProvider, Provider<ContactStore> messageProvider) {
    // These asserts are only checked when assertions are enabled; otherwise a null provider is
    // stored and fails later inside injectMembers.
    assert shareHelperProvider != null;
    this.shareHelperProvider = shareHelperProvider;
    assert serviceProvider != null;
    this.serviceProvider = serviceProvider;
    assert messageProvider != null;
    this.messageProvider = messageProvider;
  }

  public static MembersInjector<CaptureBarcodeActivity> create(Provider<ShareHelper> shareHelperProvider,
      Provider<DataStore> serviceProvider, Provider<ContactStore> messageProvider) {
    return new CaptureBarcodeActivityMembersInjector(shareHelperProvider, serviceProvider, messageProvider);
  }
}
