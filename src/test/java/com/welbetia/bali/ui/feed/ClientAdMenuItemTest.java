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
    public void rowTypeFollowsTheAdTypeAndOrdersByExpiry() {
        AdItem ad = new AdItem(AdItem.AdType.INMOBI_NATIVE_STREAM, null, "dfp", "label", "feed", 0);
        ad.expiresAt = 42L;
        ClientAdMenuItem item = new ClientAdMenuItem(ad);
        assertEquals(FeedItemType.INMOBI_NATIVE_STREAM, item.getType());
        assertEquals(42L, item.timestamp);
        assertEquals(ad.uniqueId, item.getKey());

        assertNull(new ClientAdMenuItem(new AdItem(AdItem.AdType.UNKNOWN, null, "dfp", "label", "feed", 0)).type);
    }
}
