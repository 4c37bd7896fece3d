/*
 * Checks that CookieStore.setCookies hands each URL and cookie pair to the platform CookieManager.
 * A pair whose cookie is null leaves no cookie for its URL.
 */
package com.welbetia.store;

import android.support.v4.util.Pair;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CookieStoreTest {

    @Test
    public void serviceCookiesReachTheWebViewsAndMissingOnesAreSkipped() {
        CookieStore.setCookies(new Pair<>("https://service.example/", "t=abc"),
                new Pair<String, String>("https://session.example/", null));
        assertEquals("t=abc", CookieManager.getInstance().getCookie("https://service.example/"));
        // A null cookie must not set a cookie for that URL.
        assertNull(CookieManager.getInstance().getCookie("https://session.example/"));
    }
}
