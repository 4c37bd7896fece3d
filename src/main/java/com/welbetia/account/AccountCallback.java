/*
 * Reports the outcome of an account operation: the account, plus the error on failure.
 */
package com.welbetia.account;

import android.accounts.Account;

/**
 * Callback for account operations.
 */
public interface AccountCallback {

    void onSuccess(Account account);

    void onError(Account account, Throwable error);

}
