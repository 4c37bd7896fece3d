/*
 * Dagger members injector for ChatsFragment: it first runs the shared MonitoredFragmentInjector
 * step with the validator provider, then sets bbmCore, chatRepository and preferences from its
 * three providers. Instances come only from create.
 */
package com.welbetia.ui.fragments;

import com.welbetia.bali.ui.main.base.MonitoredFragmentInjector;
import com.welbetia.calendar.ContactStore;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.model.DataStore;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class ChatListFragment_MembersInjector implements MembersInjector<ChatsFragment> {
  private final Provider<SafeValidator> messagesProvider;
  private final Provider<DataStore> accountProvider;
  private final Provider<ContactStore> userManagerProvider;

  @Override
  public void injectMembers(ChatsFragment instance) {
    // A null instance is rejected with an explicit exception before any provider is used.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    MonitoredFragmentInjector.injectMessages(instance, messagesProvider);
    // Every injection calls get() again, so whether fragments share objects depends on how each
    // provider is scoped.
    instance.bbmCore = accountProvider.get();
    instance.chatRepository = userManagerProvider.get();
    instance.preferences = messagesProvider.get();
  }

  private ChatListFragment_MembersInjector(
      Provider<SafeValidator> messagesProvider, 
      Provider<DataStore> accountProvider, 
      Provider<ContactStore> userManagerProvider) {
    // These asserts run only when assertions are enabled.
    assert messagesProvider != null;
    this.messagesProvider = messagesProvider;
    assert accountProvider != null;
    this.accountProvider = accountProvider;
    assert userManagerProvider != null;
    this.userManagerProvider = userManagerProvider;
  }

  public static MembersInjector<ChatsFragment> create(
      Provider<SafeValidator> messagesProvider, 
      Provider<DataStore> accountProvider, 
      Provider<ContactStore> userManagerProvider) {
    return new ChatListFragment_MembersInjector(messagesProvider, accountProvider, userManagerProvider);
  }

}
