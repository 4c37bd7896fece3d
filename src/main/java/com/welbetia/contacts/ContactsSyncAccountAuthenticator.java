/*
 * Serves as an account authenticator that writes each request to the debug log and otherwise does
 * almost nothing. Only getAuthToken builds a result. Every other callback returns null without
 * using the response object, so no account is added, no credentials are checked or updated, and no
 * features or labels are reported. No state is kept between calls.
 */
package com.welbetia.contacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import com.zennonix.app.AppLogger;

public final class ContactsSyncAccountAuthenticator extends AbstractAccountAuthenticator
{

	/**
	 * The context is only handed to AbstractAccountAuthenticator; this class keeps no fields of
	 * its own.
	 */
	public ContactsSyncAccountAuthenticator(Context context) {
		super(context);
		AppLogger.logDebug("ContactsSyncAccountAuthenticator:");
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {
		AppLogger.logDebug("ContactsSyncAccountAuthenticator.addAccount: accountType="+accountType);
		// No account is created and the response is left unused; the token type, features and
		// options are ignored, and only accountType is logged.
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		AppLogger.logDebug("ContactsSyncAccountAuthenticator.confirmCredentials: account="+account);
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		AppLogger.logDebug("ContactsSyncAccountAuthenticator.editProperties: accountType="+accountType);
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle loginOptions)
			throws NetworkErrorException {
		// Needs a non-null account, because account.name is read. The result carries the account
		// name and a fixed type of "com.welbetia.contacts", whatever type the account has, and has
		// no KEY_AUTHTOKEN entry.
		Bundle bundle = new Bundle();
		bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.welbetia.contacts");
		// The log line prints the whole bundle, so the account name appears in debug output.
		AppLogger.logDebug("ContactsSyncAccountAuthenticator.getAuthToken: account="+account+" bundle="+bundle);
		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		AppLogger.logDebug("ContactsSyncAccountAuthenticator.getAuthTokenLabel: authTokenType="+authTokenType);
		// No label is given for any token type.
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle loginOptions)
			throws NetworkErrorException {
		AppLogger.logDebug("ContactsSyncAccountAuthenticator.updateCredentials: account="+account);
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
		AppLogger.logDebug("ContactsSyncAccountAuthenticator.hasFeatures: account="+account);
		return null;
	}

}
