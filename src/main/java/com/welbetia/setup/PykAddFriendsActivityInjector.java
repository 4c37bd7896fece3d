/*
 * Dagger members injector that fills the inviteSuggestions field of a PykAddFriendsActivity.
 * create wraps the provider, and each injectMembers call asks that provider for a value with get.
 */
package com.welbetia.setup;

import com.welbetia.contacts2.InviteSuggestions;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class PykAddFriendsActivityInjector implements MembersInjector<PykAddFriendsActivity> {
  private final Provider<InviteSuggestions> contactsProvider;

  @Override
  public final void injectMembers(final PykAddFriendsActivity instance) {
    // The null check runs before get, so a null instance throws without touching the provider.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.inviteSuggestions = contactsProvider.get();
  }

  /**
   * The assert only runs when assertions are enabled, so a null provider can otherwise get
   * through.
   */
  private PykAddFriendsActivityInjector(
          Provider<InviteSuggestions> contactsProvider) {  assert contactsProvider != null;
    this.contactsProvider = contactsProvider;
  }

  public static MembersInjector<PykAddFriendsActivity> create(
          Provider<InviteSuggestions> contactsProvider) {
    return new PykAddFriendsActivityInjector(contactsProvider);
  }

}
