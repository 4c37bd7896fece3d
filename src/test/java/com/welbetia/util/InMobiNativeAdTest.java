/*
 * Checks InMobiNativeAd's load outcomes through an AdLoadListener recorder, and InMobiBannerAd's
 * placement check. No fill reports the NO_FILL ordinal and clears loading; a supplied JSON fill
 * sets headline, cta and screenshot aspect ratio and hands the ad itself to onAdLoaded; a
 * non-numeric placement leaves the banner with no ad and no placement id.
 */
package com.welbetia.util;

import android.app.Activity;
import android.os.Looper;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiFills;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

// The InMobi wrappers need no part of the app: a plain Application hosts them.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InMobiNativeAdTest {

    static final class Recorder implements AdLoadListener {
        Integer failure;
        AdHolder loaded;

        @Override public void onAdLoadFailed(int code) {
            failure = code;
        }

        @Override public void onAdLoaded(AdHolder holder) {
            loaded = holder;
        }
    }

    /**
     * Built and set up anew for each test, as JUnit makes a fresh instance per test method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void unfilledRequestReportsNoFillAndStopsLoading() {
        InMobiNativeAd ad = new InMobiNativeAd(activity, "1234");
        Recorder recorder = new Recorder();
        ad.setListener(recorder);
        // loading is set by hand because load is called on nativeAd directly; the no-fill test
        // then sees isLoading false.
        ad.loading = true;
        ad.nativeAd.load();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(InMobiAdRequestStatus.StatusCode.NO_FILL.ordinal(), (int) recorder.failure);
        assertNull(recorder.loaded);
        assertFalse(ad.isLoading());
    }

    @Test
    public void filledRequestParsesTheContent() {
        InMobiNativeAd ad = new InMobiNativeAd(activity, "1234");
        Recorder recorder = new Recorder();
        ad.setListener(recorder);
        ad.loading = true;
        // The fill's title, cta and screenshots.aspectRatio are what the asserts read back; its
        // url, width and height are not checked.
        InMobiFills.supply("{\"title\":\"Tea\",\"cta\":\"Buy\",\"screenshots\":{\"url\":\"u\",\"width\":0,\"height\":0,\"aspectRatio\":1.5}}");
        ad.nativeAd.load();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(ad, recorder.loaded);
        assertEquals("Tea", ad.headline);
        assertEquals("Buy", ad.cta);
        assertEquals(1.5, ad.screenshotAspectRatio, 0.0);
    }

    @Test
    public void nonNumericPlacementIsRejected() {
        // abc is not a number, so the banner keeps no ad and no placement id.
        InMobiBannerAd banner = new InMobiBannerAd(activity, "abc", com.welbetia.ads.AdConfigs.AdSizeType.BANNER);
        assertNull(banner.getAd());
        assertNull(banner.getPlacementId());
    }
}
