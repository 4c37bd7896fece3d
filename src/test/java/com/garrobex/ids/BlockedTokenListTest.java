/*
 * Tests BlockedTokenList's token backoff, blacklist and request backoff under Robolectric. advance
 * moves the main looper clock forward, so delays run out without waiting. Each test starts from
 * IDS.init and a new list, and some also check what the list kept in IDS's shared preferences.
 */
package com.garrobex.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlockedTokenListTest {
    private static final String BBM = "urn:bbid:v1:bbmalaska";
    private BlockedTokenList list;

    @Before
    public void setUp() {
        IDS.init(RuntimeEnvironment.getApplication());
        list = new BlockedTokenList(null, null, 0, null);
    }

    private void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void backoffEntryKeepsItsCodeUntilItsDelayRunsOutAndTheDelayGrowsWithAttempts() {
        for (int i = 0; i < 4; i++) {
            list.addEntryToList(1, 2, BBM, 50012);
        }
        // fourth attempt: counter 3, 80 seconds
        assertEquals(50012, list.isTokenBlocked(2, 2, BBM));
        // The same token with 1 instead of 2 as the second argument is not blocked, so an entry
        // only matches that value too.
        assertEquals(0, list.isTokenBlocked(3, 1, BBM));
        // At 79 of the 80 seconds it still blocks; two more seconds pass the delay.
        advance(79);
        assertEquals(50012, list.isTokenBlocked(4, 2, BBM));
        advance(2);
        assertEquals(0, list.isTokenBlocked(5, 2, BBM));
        // the expired entry was dropped, from memory and storage
        assertEquals(0, list.backOffList.size());
        assertNull(IDS.getStorage().prefs.getStringSet("BACKOFF_LIST", null));
    }

    @Test
    public void blacklistEntryLastsEightHoursAndIsSaved() {
        list.addEntryToList(1, 1, BBM, IdsResult.IDS_UNKNOWN_APPLIES_TO);
        assertEquals(1, IDS.getStorage().prefs.getStringSet("BLACKLIST", null).size());
        // One second short of eight hours (28799 s) it still blocks; the next second ends it.
        advance(8 * 3600 - 1);
        assertEquals(IdsResult.IDS_UNKNOWN_APPLIES_TO, list.isTokenBlocked(2, 1, BBM));
        advance(1);
        assertEquals(0, list.isTokenBlocked(3, 1, BBM));
    }

    @Test
    public void anEntryBlocksOnlyItsOwnToken() {
        list.addEntryToList(1, 1, "urn:bbid:v1:APP_ID_PLACEHOLDER", IdsResult.IDS_UNKNOWN_APPLIES_TO);
        // A token that only shares a prefix with the entry's token is not blocked.
        assertEquals(0, list.isTokenBlocked(2, 1, "urn:bbid:v1:APP_ID"));
    }

    @Test
    public void requestBackoffFollowsTheConfigAndZeroDisablesIt() {
        // The config is a string of seconds; "60" makes a request backoff last 60 seconds.
        list.setRequestBackOffConfig("60");
        list.addRequestBackoff(1, 503);
        assertEquals(503, list.isRequestBlocked(2));
        advance(60);
        assertEquals(0, list.isRequestBlocked(3));
        // Checking after the delay clears the request backoff to null.
        assertNull(list.requestBackOff);

        list.setRequestBackOffConfig("not a number");
        // A non-number leaves the earlier 60 in place.
        assertEquals(60, BlockedTokenList.requestBackOffConfig);
        list.setRequestBackOffConfig("0");
        list.addRequestBackoff(4, 503);
        // With a config of 0, adding a request backoff blocks nothing.
        assertEquals(0, list.isRequestBlocked(5));
    }
}
