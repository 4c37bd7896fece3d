/*
 * Dagger members injector that fills the contactEvents and inviteSuggestions fields of a
 * PykInviteFriendsActivity. create wraps both providers, and each injectMembers call asks each
 * provider for a value with get.
 */
package com.welbetia.setup;

import com.welbetia.analytics.ContactEvents;
import com.welbetia.contacts2.InviteSuggestions;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class PykInviteFriendsActivityInjector implements MembersInjector<PykInviteFriendsActivity> {
  private final Provider<ContactEvents> sessionProvider;
  private final Provider<InviteSuggestions> contactsProvider;

  @Override
  public final void injectMembers(final PykInviteFriendsActivity instance) {
    if (instance == null) {
      // The null check runs before either get, so a null instance throws without touching the
      // providers.
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // contactEvents is assigned before inviteSuggestions, so sessionProvider is called first.
    instance.contactEvents = sessionProvider.get();
    instance.inviteSuggestions = contactsProvider.get();
  }

  /**
   * The asserts only run when assertions are enabled, so null providers can otherwise get through.
   */
  private PykInviteFriendsActivityInjector(
      Provider<ContactEvents> sessionProvider, 
      Provider<InviteSuggestions> contactsProvider) {  assert sessionProvider != null;
    this.sessionProvider = sessionProvider;  assert contactsProvider != null;
    this.contactsProvider = contactsProvider;
  }

  public static MembersInjector<PykInviteFriendsActivity> create(
      Provider<ContactEvents> sessionProvider, 
      Provider<InviteSuggestions> contactsProvider) {
    return new PykInviteFriendsActivityInjector(sessionProvider, contactsProvider);
  }

}
