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
import com.zennonix.app.R;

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

    /**
     * From the main screen, with a contact: the user allows the app to write the device's contacts
     * and turns device contacts sync on in the contacts settings; the resync writes the contact
     * into the device's contacts. (The resync skips itself while the core runs in its test mode,
     * which the program's start here sets: the mode is off while the resync runs.)
     */
    @Test
    @org.robolectric.annotation.Config(shadows = com.zennonix.ap.ShadowPlatform.class)
    public void deviceContactsSyncTurnedOnWritesTheContactsIntoTheDevicesContacts() throws Exception {
        AppStart.mainScreen();
        Alaska app = AppStart.application();
        com.welbetia.ui.activities.InviteScreensTest.contact("2A700001", "Ann");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
        Alaska.mockService = false;
        try {
            AppStart.screen(com.welbetia.ui.activities.SettingsContactsActivity.class,
                    new Intent(app, com.welbetia.ui.activities.SettingsContactsActivity.class)).get()
                    .findViewById(R.id.view_allow_device_contacts_sync).performClick();
            AppStart.await(() -> String.valueOf(shadowOf(app.getContentResolver())
                    .getContentProviderOperations(android.provider.ContactsContract.AUTHORITY)).contains("Ann"));
        } finally {
            Alaska.mockService = true;
        }
    }
}
