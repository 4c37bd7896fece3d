package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.bali.ui.feed.SponsoredAdItem;
import com.welbetia.model.DataStore;
import com.welbetia.util.TriState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen ad, opened from a feed ad the ads channel (core stand-in) holds. */
@RunWith(RobolectricTestRunner.class)
public class SponsoredAdActivityTest {

    /** Puts the ad on the ads channel, as the ad server's answer reaches it, and opens it from the feed. */
    private static SponsoredAdActivity openFeedAd(long expiresAt) throws Exception {
        shadowOf(AppStart.application()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        JSONObject payload = new JSONObject().put("interstitialImage", "http://localhost/ad.png").put("interstitialHeader", "Big sale")
                .put("interstitialDescription", "Everything half price").put("interstitialBrowseUrl", "https://shop.example/sale")
                .put("callToAction", "Shop now");
        JSONObject element = new JSONObject().put("id", "ad1").put("placement", "Post").put("subtype", "Display").put("title", "Shop")
                .put("expiresAt", expiresAt).put("payload", payload);
        Alaska.getDataModel().requestManager.client.sendMessage(DataStore.Requests.listAdd(Collections.singletonList(element), "ad"));
        final SponsoredAd[] ad = new SponsoredAd[1];
        AppStart.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ad[0] = Alaska.getDataModel().getAd("ad1");
                return ad[0].state == TriState.YES;
            }
        });

        Activity feed = AppStart.launcher();
        new SponsoredAdItem(ad[0]).open(feed);
        return StoreScreensTest.open(feed, SponsoredAdActivity.class);
    }

    @Test
    public void aFeedAdShowsItsInterstitialAndItsButtonOpensTheAdsPage() throws Exception {
        final SponsoredAdActivity screen = openFeedAd(System.currentTimeMillis() / 1000 + 3600);

        final TextView header = (TextView) screen.findViewById(R.id.ad_interstitial_header);
        AppStart.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Big sale".contentEquals(header.getText());
            }
        });
        assertEquals("Everything half price", ((TextView) screen.findViewById(R.id.ad_interstital_description)).getText().toString());
        TextView open = (TextView) screen.findViewById(R.id.toolbar_done_button);
        assertEquals("Shop now", open.getText().toString());

        open.performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://shop.example/sale", page.getDataString());
    }

    @Test
    public void anExpiredAdIsCoveredByTheBlockOverlay() throws Exception {
        final SponsoredAdActivity screen = openFeedAd(System.currentTimeMillis() / 1000 - 60);
        AppStart.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.view_block_overlay_text) != null;
            }
        });
        assertEquals(screen.getString(R.string.ad_notpresent_message),
                ((TextView) screen.findViewById(R.id.view_block_overlay_text)).getText().toString());
        assertEquals("", ((TextView) screen.findViewById(R.id.ad_interstitial_header)).getText().toString());
    }
}
