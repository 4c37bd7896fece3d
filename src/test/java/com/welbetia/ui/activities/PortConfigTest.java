package com.welbetia.ui.activities;

import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertEquals;

// The shunt ports BbmService passes to ShuntServiceLayer: a port given as a number is used, a
// missing or unreadable one falls back to its default.
public class PortConfigTest {

    private static PortConfig config(String... keyValues) {
        PortConfig config = new PortConfig();
        config.properties = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            config.properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return config;
    }

    @Test
    public void missingPortsFallBackToTheirDefaults() {
        PortConfig config = config();
        assertEquals(2206, config.getPort());
        assertEquals(2207, config.getGroupPort());
        assertEquals(2208, config.getAdsPort());
    }

    @Test
    public void givenPortsAreUsedAndUnreadableOnesFallBack() {
        PortConfig config = config("port", "3000", "groupPort", " 3001", "adsPort", "-1");
        assertEquals(3000, config.getPort());
        assertEquals(2207, config.getGroupPort());
        assertEquals(-1, config.getAdsPort());
    }
}
