package com.welbetia.store;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;

import com.zennonix.app.AppLogger;

/**
 * Watches the device's accounts for the app's own account type ("com.welbetia.account", the
 * groups calendar account) while the user is signed in: BbmService registers it then and
 * unregisters it when the identity is gone. hasAccount tells whether the account is still there.
 */
public final class AccountStore {
    private static final String ACCOUNT_TYPE = "com.welbetia.account";

    private final AccountManager accountManager;
    private boolean registered;
    private volatile boolean hasAccount;

    private final OnAccountsUpdateListener listener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            boolean found = false;
            for (Account account : accounts) {
                if (ACCOUNT_TYPE.equals(account.type)) {
                    found = true;
                    break;
                }
            }
            if (hasAccount && !found) {
                AppLogger.logInfo("AccountStore: the app's account was removed");
            }
            hasAccount = found;
        }
    };

    public AccountStore(Context context) {
        accountManager = AccountManager.get(context);
    }

    public synchronized void register() {
        if (!registered) {
            // true: the listener is called at once with the current accounts
            accountManager.addOnAccountsUpdatedListener(listener, null, true);
            registered = true;
        }
    }

    public synchronized void unregister() {
        if (registered) {
            accountManager.removeOnAccountsUpdatedListener(listener);
            registered = false;
        }
    }

    public boolean hasAccount() {
        return hasAccount;
    }
}
