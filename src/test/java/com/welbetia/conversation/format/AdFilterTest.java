/*
 * Builds an AdFilter over an ObservableValue of SponsoredAd lists, with an accept rule that drops
 * hidden ads. It checks the filtered size and order, and then that setting a new list notifies the
 * filter's listeners and filters again.
 */
package com.welbetia.conversation.format;

import com.welbetia.ads.SponsoredAd;
import com.welbetia.async.ChangeListener;
import com.welbetia.async.TaskException;
import com.welbetia.util.ObservableValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdFilterTest {

    /**
     * Creates an ad with only an id and a hidden flag set, the two fields that the filter and the
     * assertions read.
     */
    private static SponsoredAd ad(String id, boolean hidden) {
        SponsoredAd ad = new SponsoredAd();
        ad.adId = id;
        ad.hidden = hidden;
        return ad;
    }

    @Test
    public void keepsVisibleAdsAndFiltersAgainWhenTheSourceChanges() throws TaskException {
        ObservableValue<List<SponsoredAd>> served = new ObservableValue<List<SponsoredAd>>(
                Arrays.asList(ad("a", false), ad("b", true), ad("c", false)));
        AdFilter<SponsoredAd> visible = new AdFilter<SponsoredAd>(served) {
            @Override
            protected boolean accept(SponsoredAd item) {
                return !item.hidden;
            }
        };
        final boolean[] changed = {false};
        visible.addListener(new ChangeListener() {
            @Override
            public void onChange() {
                changed[0] = true;
            }
        });

        // Of a, b and c, only b is hidden, so two ads remain and index 1 holds c.
        assertEquals(2, visible.size());
        assertEquals("c", visible.getItem(1).adId);

        // Replacing the source list must fire onChange and filter again: a is now hidden, which
        // leaves only d.
        served.set(Arrays.asList(ad("a", true), ad("d", false)));
        assertTrue(changed[0]);
        assertEquals(1, visible.size());
        assertEquals("d", visible.getItem(0).adId);
    }
}
