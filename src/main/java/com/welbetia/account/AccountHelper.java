/*
 * Wraps the system AccountManager to test whether an account with a given name exists among the
 * accounts of type com.welbetia.account.
 */
package com.welbetia.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.zennonix.app.AppLogger;

/**
 * Looks up accounts of this app's account type.
 */
public final class AccountHelper {

    public final AccountManager accountManager;

    public AccountHelper(Context context) {
        AppLogger.logDebug("AccountManager.get(" + context + ")");
        accountManager = AccountManager.get(context);
    }

    /**
     * @return true if the named account exists, false otherwise
     */
    public final boolean hasAccount(final String accountName) {
        // Stays false for a null name or when nothing matches; a null name is logged as a warning
        // and never queried.
        boolean hasAccountWithName = false;
        if (null != accountName) {
            final Account[] accounts = accountManager
                    .getAccountsByType("com.welbetia.account");

            // Linear scan over the accounts of that type; the first exact, case-sensitive name
            // match ends it.
            for (Account account : accounts) {
                if (accountName.equals(account.name)) {
                    hasAccountWithName = true;
                    break;
                }
            }

            // On a miss the debug log includes how many accounts of the type were found, which is
            // 0 when none exist.
            if (!hasAccountWithName) {
                AppLogger.logDebug("hasAccount: didn't find account with type=com.welbetia.account"
                        + " and userName=" + accountName + " had " + accounts.length + " matches by type");
            }
        } else {
            AppLogger.logWarning("NULL account userName");
        }
        return hasAccountWithName;
    }
}
