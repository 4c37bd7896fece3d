/*
 * Checks that a ClientAdMenuItem built from an AdItem takes its row type from the ad's type: an
 * INMOBI_NATIVE_STREAM ad gives the matching FeedItemType, and an UNKNOWN ad leaves the type field
 * null.
 */
package com.welbetia.bali.ui.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welbetia.ads.AdItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ClientAdMenuItemTest {

    @Test
    public void rowTypeFollowsTheAdTypeAndAnUnknownTypeHasNone() {
        // Only the ad type differs between the two items built here; the other constructor
        // arguments are the same in both.
        AdItem ad = new AdItem(AdItem.AdType.INMOBI_NATIVE_STREAM, null, "dfp", "label", "feed", 0);
        assertEquals(FeedItemType.INMOBI_NATIVE_STREAM, new ClientAdMenuItem(ad).getType());
        assertNull(new ClientAdMenuItem(new AdItem(AdItem.AdType.UNKNOWN, null, "dfp", "label", "feed", 0)).type);
    }
}
