/*
 * Checks that the account service gives out one shared authenticator binder. Two service instances
 * are built and created apart, each is bound with the authenticator intent action, and both onBind
 * calls must return the same non-null binder.
 */
package com.zennonix.app;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

// The account service needs no part of the app's start: a plain Application hosts it until Alaska
// compiles.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BBMAccountServiceTest {

    @Test
    public void everyServiceInstanceHandsOutTheOneAuthenticator() {
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        IBinder first = Robolectric.buildService(BBMAccountService.class, bind).create().get().onBind(bind);
        IBinder second = Robolectric.buildService(BBMAccountService.class, bind).create().get().onBind(bind);
        assertNotNull(first);
        // assertSame compares identity rather than equality, so two matching binders made once per
        // service instance would still fail here.
        assertSame(first, second);
    }
}
