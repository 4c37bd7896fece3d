/*
 * Loads a medium-rectangle banner straight on AdMobBannerEntry's ad view and records what its
 * AdCallback hears. With no fill, onProgress gets the no-fill code and the entry is marked failed;
 * after AdFills.supply, onResult gets the entry itself and it is marked loaded. Either way the
 * loading flag ends false.
 */
package com.welbetia.util;

import android.app.Application;
import android.os.Looper;

import com.welbetia.ads.AdCallback;
import com.welbetia.ads.AdConfigs.AdSizeType;
import com.google.android.gms.ads.AdFills;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdMobBannerEntryTest {

    static final class Recorder implements AdCallback {
        Integer failure;
        AdLoadResult result;

        @Override public void onResult(AdLoadResult loadResult) {
            result = loadResult;
        }

        @Override public void onProgress(int code) {
            failure = code;
        }
    }

    private AdMobBannerEntry request(Recorder recorder) {
        AdMobBannerEntry entry = new AdMobBannerEntry(RuntimeEnvironment.getApplication(), "pub-1", AdSizeType.MEDIUM_RECTANGLE);
        entry.setAdListener(recorder);
        // The test sets loading itself, since it calls loadAd on adView directly; both tests then
        // check the entry cleared it.
        entry.loading = true;
        entry.adView.loadAd(new AdRequest.Builder().build());
        // Idling the main looper runs the load's callbacks before the asserts read the recorder.
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    @Test
    public void unfilledBannerReportsNoFill() {
        Recorder recorder = new Recorder();
        AdMobBannerEntry entry = request(recorder);

        assertEquals(AdRequest.ERROR_CODE_NO_FILL, (int) recorder.failure);
        assertNull(recorder.result);
        assertTrue(entry.failed);
        assertFalse(entry.loading);
    }

    @Test
    public void filledBannerHandsOnItsView() {
        Recorder recorder = new Recorder();
        // A fill supplied before the request is what makes this load succeed.
        AdFills.supply(new Object());
        AdMobBannerEntry entry = request(recorder);

        // The result handed on is the entry itself, and its getAdView is the same adView it
        // loaded.
        assertSame(entry, recorder.result);
        assertSame(entry.adView, recorder.result.getAdView());
        assertTrue(entry.loaded);
        assertFalse(entry.loading);
    }
}
