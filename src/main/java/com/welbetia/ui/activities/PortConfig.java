/*
 * Reads three integer ports from a Properties object, each under its own key and each with its own
 * default.
 */
package com.welbetia.ui.activities;

import java.io.Serializable;
import java.util.Properties;

// Each port falls back to its default when the property is missing or not a number.
public final class PortConfig implements Serializable {
    /**
     * This must be set before any getter runs, because each getter dereferences it without a null
     * check.
     */
    public Properties properties;

    public final int getPort() {
        String sPort = this.properties.getProperty("port");
        if (sPort != null) {
            try {
                // parseInt accepts a leading sign but not spaces or decimals, so "8080" gives 8080
                // while " 8080" or "80.5" falls back to 2206.
                return Integer.parseInt(sPort);
            } catch (NumberFormatException e) {
            }
        }
        return 2206;
    }

    public final int getGroupPort() {
        String sPort = this.properties.getProperty("groupPort");
        if (sPort != null) {
            try {
                return Integer.parseInt(sPort);
            } catch (NumberFormatException e) {
            }
        }
        return 2207;
    }

    public final int getAdsPort() {
        String sPort = this.properties.getProperty("adsPort");
        if (sPort != null) {
            try {
                return Integer.parseInt(sPort);
            } catch (NumberFormatException e) {
            }
        }
        return 2208;
    }
}
