/*
 * Checks that a top-nav tab event has only a Fabric part, while the feeds entrance event also
 * carries a Plenty part that is marked to send and has no properties.
 */
package com.welbetia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BBMEventTest {

    @Test
    public void onlyANamedEventCarriesAPlentyPart() {
        BBMEvent tab = TopNavEvents.CHATS_ALL_TAB;
        assertNull(tab.plentyEvent);
        assertEquals("[Top Nav] - Chats - All", tab.fabricEvent.eventName);

        BBMEvent feeds = TopNavEvents.FEEDS_ENTRANCE;
        assertEquals("BBMFeeds::entrance::get", feeds.plentyEvent.name);
        assertTrue(feeds.plentyEvent.sendToPlenty);
        assertTrue(feeds.plentyEvent.properties.isEmpty());
    }

}
