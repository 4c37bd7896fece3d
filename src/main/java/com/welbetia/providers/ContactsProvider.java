package com.welbetia.providers;

import android.accounts.Account;
import android.content.ContentResolver;

/**
 * The provider of the groups calendar account: the account BbmService created (or found) once
 * setup succeeded, and the resolver its calendar data goes through.
 */
public final class ContactsProvider {
    public final ContentResolver resolver;
    public final Account account;

    public ContactsProvider(ContentResolver resolver, Account account) {
        this.resolver = resolver;
        this.account = account;
    }
}
