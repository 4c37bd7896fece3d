/*
 * Checks how the temporary token cache stores a token with its expiry and when it forgets it. A
 * saved expiry becomes a local expiry three quarters as long, and the token is also written in
 * encoded form to the library's preferences. Moving the main looper's clock past that local expiry
 * empties the slot. An expiry that is not a number leaves the slot unusable, and an unknown
 * appliesTo has no slot at all.
 */
package com.garrobex.ids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
public class TokenTempCacheTest {
    /**
     * The appliesTo whose slot these tests fill; setUp clears it so each test starts empty.
     */
    private static final String SIP = "urn:bbid:v1:sipalaska";

    @Before
    public void setUp() {
        IDS.init(RuntimeEnvironment.getApplication());
        TokenTempCache.clearToken(SIP);
    }

    @Test
    public void tokenExpiresAQuarterEarlyAndIsStoredWithItsLocalExpiry() {
        // For an expiry of "3600", a quarter is 900, so the local expiry is 3600 − 900 = 2700, as
        // the next checks show.
        TokenTempCache.saveToken(SIP, "tok", "sec", "3600");
        assertTrue(TokenTempCache.isTokenValid(SIP));
        TokenParam[] params = TokenTempCache.getTokenParams(SIP);
        assertEquals("sec", params[0].value);
        assertEquals("2700", params[1].value);
        // The preferences hold the token encoded under SIP_TOKEN, so it is read back through the
        // storage's decode.
        assertEquals("tok", IDS.getStorage().decode(IDS.getStorage().prefs.getString("SIP_TOKEN", null)));

        // Moves the main looper's clock forward by exactly the local expiry, which is enough to
        // clear the slot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2700));
        assertNull(TokenTempCache.getTokenParams(SIP));
        assertFalse(TokenTempCache.isTokenValid(SIP));
        // An expired slot gives an empty string, while an appliesTo with no slot gives null.
        assertEquals("", TokenTempCache.getToken(SIP));
    }

    @Test
    public void unusableExpiryEmptiesTheSlotAndUnknownAppliesToHasNoSlot() {
        // "soon" cannot be read as a number of seconds, so the saved token is not valid.
        TokenTempCache.saveToken(SIP, "tok", "sec", "soon");
        assertFalse(TokenTempCache.isTokenValid(SIP));
        assertNull(TokenTempCache.getToken("urn:bbid:v1:other"));
        assertEquals("Unknown_TOKEN", TokenTempCache.getTokenName("urn:bbid:v1:other"));
    }
}
