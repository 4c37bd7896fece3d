package com.welbetia.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncServiceTest {

    /** The account manager binds the service and asks for a token of the contacts account. */
    @Test
    public void authenticatorNamesTheContactsAccount() throws Exception {
        Alaska app = AppStart.application();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Intent bind = new Intent("android.accounts.AccountAuthenticator");
        IBinder binder = Robolectric.buildService(ContactsSyncService.class, bind).create().get().onBind(bind);
        Bundle[] result = new Bundle[1];
        IAccountAuthenticator.Stub.asInterface(binder).getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, new Account("ann", "com.welbetia"), "full", new Bundle());
        assertEquals("ann", result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.welbetia.contacts", result[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
        assertFalse(result[0].containsKey(AccountManager.KEY_AUTHTOKEN));
    }
}
