/*
 * Checks how token requests fail, by driving IDS.ids_get_token against the local sign-in server
 * and capturing the request id and result that reach the failure callback. Each test starts from
 * an initialised library with an empty cached token for the channels appliesTo, so a request has
 * to go to the server. Some cases first store a request token and mark the user authenticated, so
 * the request gets past the local sign-in check and the server's answer decides the result.
 */
package com.garrobex.ids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Token requests' error paths, against the sign-in server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IdsRequestTest {
    /**
     * The appliesTo every request in this class asks for, and whose cached token setUp clears.
     */
    private static final String CHANNELS = "urn:bbid:v1:bbmchannels-alaska";

    @Before
    public void setUp() {
        // The library is initialised before the server is set up and before the cache is cleared,
        // so both act on the live instance.
        IDS.init(RuntimeEnvironment.getApplication());
        com.zennonix.app.AppStart.signInServer(RuntimeEnvironment.getApplication());
        // Clearing the cached token stops an earlier test's token from answering a request without
        // any call to the server.
        TokenTempCache.clearToken(CHANNELS);
    }

    /** The failure a token request ends with, as {requestId, result}. */
    private static int[] failureOf(RequestId id) throws Exception {
        // The success and failure callbacks both complete this one future, so a request that
        // unexpectedly succeeds shows up as {requestId, 0} and fails the array comparison instead
        // of hanging.
        CompletableFuture<int[]> failure = new CompletableFuture<>();
        IDS.ids_get_token(null, "BBIDAuthN_1", CHANNELS,
            (requestId, token, params) -> failure.complete(new int[] {requestId, 0}),
            (requestId, result, info) -> failure.complete(new int[] {requestId, result}), id);
        // Throws TimeoutException if neither callback fires within 20 seconds, which fails the
        // test.
        return failure.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void signedOutOrUnknownCodeIsNotAuthenticated() throws Exception {
        RequestId first = new RequestId();
        // With no stored request token the request ends as not authenticated, and the failure
        // carries the same id the request was given.
        assertArrayEquals(new int[] {first.getRequestId(), IdsResult.IDS_USER_IS_NOT_AUTHENTICATED}, failureOf(first));

        // a request token the server never gave: it answers 401 with error 70012
        IDS.getStorage().storeRequestToken("nonce", "unknown", "user", "code");
        // The authenticated state lets the request reach the server, so this second result comes
        // from the server's refusal and not from the local check.
        UserAuthState.setState(UserAuthState.AuthState.AUTHENTICATED);
        RequestId second = new RequestId();
        assertArrayEquals(new int[] {second.getRequestId(), IdsResult.IDS_USER_IS_NOT_AUTHENTICATED}, failureOf(second));
    }

    @Test
    public void badAppliesToFromTheServerBlocksTheTokenWithoutAskingAgain() throws Exception {
        RequestId id = new RequestId();
        int[] reported = new int[2];
        // The helper's failure path is called directly with the server's status, message and error
        // code, so no network call takes place.
        new GetTokenRequestHelper("BBIDAuthN_1", CHANNELS, id, null, (requestId, result, info) -> {
            reported[0] = requestId;
            reported[1] = result;
        }).failure(400, IdsResult.IDS_ERROR_WHILE_CONTACTING_SERVICE, "Unknown appliesTo", 70034);
        // The generic service error passed in is reported as IDS_UNKNOWN_APPLIES_TO, chosen from
        // the server's error code.
        assertArrayEquals(new int[] {id.getRequestId(), IdsResult.IDS_UNKNOWN_APPLIES_TO}, reported);

        IDS.getStorage().storeRequestToken("nonce", "unknown", "user", "code");
        UserAuthState.setState(UserAuthState.AuthState.AUTHENTICATED);
        RequestId next = new RequestId();
        // The later request for the same appliesTo fails with the same result, which shows the
        // block holds without the server being asked again.
        assertEquals(IdsResult.IDS_UNKNOWN_APPLIES_TO, failureOf(next)[1]);
        // Clears the block so it does not leak into other tests that use the same appliesTo.
        IDS.getBlockedTokenList().clearTokenList(1);
    }

    /** A request before the library is set up fails as not initialized, which no other failure shares. */
    @Test
    public void aRequestBeforeSetUpFailsAsNotInitialized() throws Exception {
        // The singleton is set to null through reflection to imitate a library that was never
        // initialised.
        java.lang.reflect.Field instance = IDS.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Keeps the live instance so the finally block can put it back even if an assertion fails.
        Object set = instance.get(null);
        instance.set(null, null);
        try {
            int result = failureOf(new RequestId())[1];
            assertEquals(IdsResult.IDS_IS_NOT_INITIALIZED, result);
            // Also proves this result has a value of its own, distinct from the phone-already-used
            // code.
            assertNotEquals(IdsResult.IDS_PHONE_ALREADY_USED, result);
        } finally {
            instance.set(null, set);
        }
    }
}
