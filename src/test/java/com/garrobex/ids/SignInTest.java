/*
 * Exercises the login and account activities and the challenge call against the local sign-in
 * server. Each test initialises IDS, sets up the server and stops the platform identity listener,
 * then builds activities with Robolectric. It passes the server's redirect to the activity's
 * WebViewClient and checks how the activity finishes, the auth state, the challenge semaphore and
 * the token cache. Background work started by a sign-in is awaited through the library's executor
 * or by idling the main looper before anything is asserted.
 */
package com.garrobex.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The login and account screens against the sign-in server stand-in. The page itself is not
 * rendered under Robolectric, so the test answers the login form the way the page would and
 * hands the server's redirect to the screen's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInTest {
    /**
     * The appliesTo whose token the first test expects in the cache after sign-in.
     */
    private static final String BBM = "urn:bbid:v1:bbmalaska";
    private Application app;

    @Before
    public void setUp() {
        // The application is kept so each activity intent and the shadowed started-activity queue
        // use the same context.
        app = RuntimeEnvironment.getApplication();
        IDS.init(app);
        com.zennonix.app.AppStart.signInServer(app);
        // No app runs here: the platform identity of an earlier test's app stops hearing these
        // sign-ins, whose reads on the sign-in library's thread could reach it in the next test's start.
        com.zennonix.ap.PlatformIds.stop();
    }

    /**
     * Marks an intent as coming from the UI caller, the extra the login and account activities are
     * opened with.
     */
    private static Intent fromBbmUi(Intent intent) {
        return intent.putExtra("IDS_ACTIVITY_INTENT_CALLER", "IDS_ACTIVITY_CALLER_BBM_UI");
    }

    /**
     * Builds a login activity through its whole setup, then hands the form's redirect to its
     * WebViewClient as a navigation, and returns the activity so callers can check how it
     * finished.
     */
    private LoginActivity login(String username, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
            fromBbmUi(new Intent(app, LoginActivity.class))).setup().get();
        WebView page = activity.visibleWebView;
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, com.zennonix.app.AppStart.loginForm(app, username, password));
        return activity;
    }

    @Test
    public void rightPasswordSignsInAndGetsTheMessagingToken() throws Exception {
        // nanoTime keeps the account new, so no earlier sign-in affects it.
        String user = "user" + System.nanoTime();
        LoginActivity first = login(user, "secret");
        // A correct password finishes the login screen with an OK result and leaves the library
        // authenticated.
        assertTrue(first.isFinishing());
        assertEquals(WebActivity.INTENT_RESULT_OK, shadowOf(first).getResultCode());
        assertEquals(UserAuthState.AuthState.AUTHENTICATED, IDS.getCurrentAuthState());
        // the refresh after login runs on the library's worker thread
        IDS.getExecutor().submit(() -> { }).get(20, TimeUnit.SECONDS);
        TokenResponseData data = new TokenResponseData();
        // The cache lookup is synchronous, so it succeeds only once the token fetched by the
        // refresh has been stored.
        assertEquals(IdsResult.IDS_SUCCESS, IDS.ids_get_token_from_cache(null, "BBIDAuthN_1", BBM, data, new RequestId()));
        assertEquals("TOKEN_SECRET", data.params[0].name);
    }

    @Test
    public void aRedirectSeenByBothWebViewCallbacksEndsTheSignInOnce() throws Exception {
        // The permit count is taken before the sign-in so the test can later check that it ends
        // where it started.
        int permits = IDS.challengeSemaphore.availablePermits();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
            fromBbmUi(new Intent(app, LoginActivity.class))).setup().get();
        WebView page = activity.visibleWebView;
        WebViewClient client = shadowOf(page).getWebViewClient();
        String redirect = com.zennonix.app.AppStart.loginForm(app, "user" + System.nanoTime(), "secret");
        // the WebView intercepts the redirect on its own thread and also offers it for overriding
        Thread loader = new Thread(() -> client.shouldInterceptRequest(page, redirect));
        loader.start();
        loader.join();
        client.shouldOverrideUrlLoading(page, redirect);
        // Runs whatever the two callbacks posted to the main thread before the outcome is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // An unchanged permit count shows that handling the redirect twice did not leave the
        // semaphore with more or fewer permits.
        assertEquals(permits, IDS.challengeSemaphore.availablePermits());
    }

    @Test
    public void accountPageNeedsASignedInUserAndEndsOnItsState() throws Exception {
        // Without a signed-in user the account page ends at once, and the reason goes in the
        // result intent under the key spelled IDS_ACTIVTY_RESULT.
        EditActivity signedOut = Robolectric.buildActivity(EditActivity.class,
            fromBbmUi(new Intent(app, EditActivity.class))).setup().get();
        assertEquals(IdsResult.IDS_USER_IS_NOT_AUTHENTICATED,
            shadowOf(signedOut).getResultIntent().getIntExtra("IDS_ACTIVTY_RESULT", 0));

        login("user" + System.nanoTime(), "secret");
        EditActivity page = Robolectric.buildActivity(EditActivity.class,
            fromBbmUi(new Intent(app, EditActivity.class))).setup().get();
        // After login the account page stays open until its redirect arrives.
        assertTrue(!page.isFinishing());
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView,
            IDS.getRedirectUri() + "?state=manageAccount");
        assertTrue(page.isFinishing());
        assertEquals(WebActivity.INTENT_RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void challengeFromTheLibraryReportsThroughItsCallbacks() throws Exception {
        AtomicInteger level = new AtomicInteger();
        RequestId id = new RequestId();
        // The success callback records the level only for the matching request id and -1 for any
        // other id, and a failure records the negated result, so one final value tells all three
        // outcomes apart.
        IDS.ids_challenge(null, 0, (requestId, l) -> level.set(requestId == id.getRequestId() ? l : -1),
            (requestId, result, info) -> level.set(-result), id);
        // The challenge starts its login activity from a posted task, so the looper has to run
        // before the started intent can be read.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        // Here the WebView is read as the activity's content view and not through visibleWebView.
        WebView page = (WebView) shadowOf(activity).getContentView();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
            com.zennonix.app.AppStart.loginForm(app, "user" + System.nanoTime(), "secret"));
        ShadowLooper.idleMainLooper();
        // A level of 1 shows the success callback fired for this request's id after the login.
        assertEquals(1, level.get());
        assertEquals(UserAuthState.AuthState.AUTHENTICATED, IDS.getCurrentAuthState());
    }
}
