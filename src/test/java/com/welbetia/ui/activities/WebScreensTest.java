/*
 * Robolectric tests that start each web screen with the intent the app builds for it, then read
 * the URL its WebView last loaded. The WebView is found by walking the window's decor view tree.
 * AppStart supplies the application and starts the screens. The partner test must wait for the
 * page to become visible before it checks the loaded URL.
 */
package com.welbetia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zennonix.ap.ShadowPlatform;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The web view screens, each started with the intent the app builds for them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatform.class)
public class WebScreensTest {
    /**
     * The URL every test passes in and expects to find among the loaded URLs.
     */
    private static final String PAGE = "https://www.example.com/page";

    /** The web view the screen shows (the first one under the given view). */
    private static WebView webView(View root) {
        // Depth-first search in child order, so the first WebView met wins; gives null when the
        // tree holds none.
        if (root instanceof WebView) {
            return (WebView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String loaded(Activity activity) {
        // The shadow records only the most recent load, so a later loadUrl on the same view would
        // replace what is checked.
        return shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadedUrl();
    }

    @Test
    public void appWebViewLoadsTheUrlItIsGiven() {
        Intent intent = new Intent(AppStart.application(), AppWebViewActivity.class).putExtra("url", PAGE);
        assertEquals(PAGE, loaded(AppStart.screen(AppWebViewActivity.class, intent).get()));
    }

    @Test
    public void openUrlShowsThePageInTheInAppBrowser() {
        // The legal screen only serves as a running activity for openUrl to start from.
        Activity from = AppStart.screen(LegalActivity.class, new Intent(AppStart.application(), LegalActivity.class)).get();
        BrowserActivity.openUrl(PAGE, from);
        // The screen started from `from` is taken as the browser, and the class check confirms
        // that openUrl opened BrowserActivity.
        Activity browser = AppStart.next(from);
        assertEquals(BrowserActivity.class, browser.getClass());
        assertEquals(PAGE, loaded(browser));
    }

    @Test
    public void serviceWebViewLoadsItsPageWhenNoTokenIsNeeded() {
        // All four flags are false and the last two arguments null, the case the test name says
        // needs no token.
        Intent intent = ServiceAdvanceWebViewActivity.createIntent(AppStart.application(), PAGE, "Service",
                false, false, false, false, null, null);
        assertEquals(PAGE, loaded(AppStart.screen(ServiceAdvanceWebViewActivity.class, intent).get()));
    }

    @Test
    public void partnerWebViewShowsThePageWithThePartnerTokenTheCoreGives() throws Exception {
        // as a partner app's message builds it: the partner config's token field, a web token wanted
        Intent intent = new Intent(AppStart.application(), PartnerWebViewActivity.class)
                .putExtra("initialUrl", PAGE).putExtra("partnerToken", "").putExtra("paypalToken", true)
                .putExtra("appId", "app1");
        final PartnerWebViewActivity partner = AppStart.screen(PartnerWebViewActivity.class, intent).get();
        // Polls until the web view is visible, since the page is shown only after the token
        // arrives; the loading view is checked afterwards.
        AppStart.await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return partner.findViewById(R.id.partnerWebView).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, partner.findViewById(R.id.loading_container).getVisibility());
        android.net.Uri page = android.net.Uri.parse(loaded(partner));
        // Dropping the query must leave exactly PAGE, so the token is added as a query parameter
        // and the path is unchanged.
        assertEquals(PAGE, page.buildUpon().clearQuery().toString());
        String token = page.getQueryParameter("token");
        // Rejects the literal "null" as well as empty, which catches a null token joined into the
        // URL as text.
        assertTrue(token, token != null && !token.isEmpty() && !"null".equals(token));
    }
}
