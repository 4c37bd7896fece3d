/*
 * Runs the sign-in screens the way the program's start opens them, with the same intent extras,
 * and drives each page through its WebViewClient. A shared login helper opens the login screen,
 * submits the login form and then waits until the platform identity reports it has synced. After
 * that, the account page is opened for the signed-in user and its manage-account redirect is
 * expected to finish the screen with an OK result.
 */
package com.garrobex.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The sign-in jobs from the program's start: the login screen, then the account page. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Each caller passes a fresh user name, so every run signs in a new account on the server.
     */
    private static LoginActivity login(Alaska app, String user, String password) throws Exception {
        // LoginWrapperActivity's login screen
        Intent intent = new Intent(app, LoginActivity.class).setFlags(65536)
            .putExtra("IDS_ACTIVITY_INTENT_CALLER", "IDS_ACTIVITY_CALLER_BBM_UI")
            .putExtra("IDS_ACTIVITY_BBM_IMG", R.drawable.logo_bbm).putExtra("IDS_ACTIVITY_BBM_IMG_ANIM", false);
        // AppStart.screen builds the activity from the given intent, and get() hands back the
        // created screen.
        LoginActivity screen = AppStart.screen(LoginActivity.class, intent).get();
        WebView page = screen.visibleWebView;
        // The login form's redirect is handed to the client as a navigation, as the page itself
        // would do.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, AppStart.loginForm(app, user, password));
        // the app's identity is read on the sign-in library's thread: it arrives within this test
        AppStart.await(() -> com.zennonix.ap.PlatformIds.getBbmTokenState().synced);
        return screen;
    }

    @Test
    public void accountPageOpensForTheSignedInUser() throws Exception {
        Alaska app = AppStart.application();
        // Appending nanoTime keeps the user name unique across tests and runs.
        login(app, "bob" + System.nanoTime(), "secret");
        // SettingsAccountActivity's account entry
        Intent intent = new Intent(app, EditActivity.class).putExtra("IDS_ACTIVITY_BBM_IMG", R.drawable.logo_bbm)
            .putExtra("IDS_ACTIVITY_INTENT_CALLER", "IDS_ACTIVITY_CALLER_BBM_UI");
        EditActivity page = AppStart.screen(EditActivity.class, intent).get();
        // The account page must still be open before its redirect arrives; otherwise the later
        // finishing check would prove nothing.
        assertFalse(page.isFinishing());
        // A redirect to the library's redirect URI with state=manageAccount is what ends the
        // account page.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, IDS.getRedirectUri() + "?state=manageAccount");
        assertTrue(page.isFinishing());
        assertEquals(WebActivity.INTENT_RESULT_OK, shadowOf(page).getResultCode());
    }
}
