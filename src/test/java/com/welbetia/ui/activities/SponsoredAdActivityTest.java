/*
 * Places an ad in the data model by sending a listAdd request for the ad list through the request
 * manager's client, waits until the model holds it, then opens it through a SponsoredAdItem from
 * the launcher and checks the SponsoredAdActivity that results. The ad's header, description,
 * button text, browse url and picture all come from its payload JSON. expiresAt is in seconds
 * since the epoch, so an hour ahead gives a live ad and a minute behind an expired one. The
 * picture test serves two PNGs from MockWebServer and tells them apart by the shown bitmap's first
 * pixel.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppStart;
import com.zennonix.app.R;
import com.welbetia.ads.SponsoredAd;
import com.welbetia.bali.ui.feed.SponsoredAdItem;
import com.welbetia.model.DataStore;
import com.welbetia.util.TriState;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen ad, opened from a feed ad the ads channel (core stand-in) holds. */
@RunWith(RobolectricTestRunner.class)
public class SponsoredAdActivityTest {

    /** Puts the ad on the ads channel, as the ad server's answer reaches it, and opens it from the feed. */
    private static SponsoredAdActivity openFeedAd(final String id, String image, long expiresAt) throws Exception {
        shadowOf(AppStart.application()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        JSONObject payload = new JSONObject().put("interstitialImage", image).put("interstitialHeader", "Big sale")
                .put("interstitialDescription", "Everything half price").put("interstitialBrowseUrl", "https://shop.example/sale")
                .put("callToAction", "Shop now");
        JSONObject element = new JSONObject().put("id", id).put("placement", "Post").put("subtype", "Display").put("title", "Shop")
                .put("expiresAt", expiresAt).put("payload", payload);
        Alaska.getDataModel().requestManager.client.sendMessage(DataStore.Requests.listAdd(Collections.singletonList(element), "ad"));
        final SponsoredAd[] ad = new SponsoredAd[1];
        AppStart.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ad[0] = Alaska.getDataModel().getAd(id);
                // The ad counts as present once its state is YES; the array carries it out of the
                // anonymous Callable.
                return ad[0].state == TriState.YES;
            }
        });

        Activity feed = AppStart.launcher();
        // StoreScreensTest.open returns the SponsoredAdActivity that opening the item from the
        // launcher started.
        new SponsoredAdItem(ad[0]).open(feed);
        return StoreScreensTest.open(feed, SponsoredAdActivity.class);
    }

    @Test
    public void aFeedAdShowsItsInterstitialAndItsButtonOpensTheAdsPage() throws Exception {
        // Current millis over 1000, plus 3600, gives an expiry one hour from now in seconds.
        final SponsoredAdActivity screen = openFeedAd("ad1", "http://localhost/ad.png", System.currentTimeMillis() / 1000 + 3600);

        final TextView header = (TextView) screen.findViewById(R.id.ad_interstitial_header);
        AppStart.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // contentEquals compares against the TextView's CharSequence without converting it
                // to a String.
                return "Big sale".contentEquals(header.getText());
            }
        });
        assertEquals("Everything half price", ((TextView) screen.findViewById(R.id.ad_interstital_description)).getText().toString());
        TextView open = (TextView) screen.findViewById(R.id.toolbar_done_button);
        assertEquals("Shop now", open.getText().toString());

        open.performClick();
        Intent page = shadowOf(screen).getNextStartedActivity();
        // The call-to-action button starts an intent whose data is the payload's browse url.
        assertEquals("https://shop.example/sale", page.getDataString());
    }

    @Test
    public void anExpiredAdIsCoveredByTheBlockOverlay() throws Exception {
        // Sixty seconds in the past makes the ad expired before it is opened.
        final SponsoredAdActivity screen = openFeedAd("ad1", "http://localhost/ad.png", System.currentTimeMillis() / 1000 - 60);
        AppStart.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.view_block_overlay_text) != null;
            }
        });
        assertEquals(screen.getString(R.string.ad_notpresent_message),
                ((TextView) screen.findViewById(R.id.view_block_overlay_text)).getText().toString());
        // The header stays empty while the block overlay covers the expired ad.
        assertEquals("", ((TextView) screen.findViewById(R.id.ad_interstitial_header)).getText().toString());
    }

    /** Two ads whose pictures the ad server serves on this machine (the host's part) each show their picture. */
    @Test
    public void twoAdsShowTheirPicturesFromTheWeb() throws Exception {
        final int[] colours = {Color.RED, Color.BLUE};
        final byte[][] pictures = new byte[2][];
        for (int i = 0; i < 2; i++) {
            // Each colour fills an 8x8 PNG, so any pixel tells which picture is shown.
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colours[i]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            pictures[i] = png.toByteArray();
        }
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The dispatcher answers /ad0.png with the red picture and every other path with
                // the blue one.
                return new MockResponse().setBody(new Buffer().write(pictures[request.getPath().equals("/ad0.png") ? 0 : 1]));
            }
        });
        server.start();
        try {
            for (int i = 0; i < 2; i++) {
                // Each ad gets its own id and url, so the second ad cannot reuse the first ad's
                // entry or picture.
                SponsoredAdActivity screen = openFeedAd("ad" + i, server.url("/ad" + i + ".png").toString(), System.currentTimeMillis() / 1000 + 3600);
                final ImageView picture = (ImageView) screen.findViewById(R.id.ad_interstitial_image);
                // The await below wants a BitmapDrawable whose top-left pixel is this ad's colour.
                final int colour = colours[i];
                // the served picture, not the placeholder
                AppStart.await(() -> picture.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0) == colour);
            }
        } finally {
            // Shutting down in finally stops the server even when an await fails.
            server.shutdown();
        }
    }
}
