/*
 * Decides whether the payment wallet is offered: it is available when at least one check's value
 * for this user appears in that check's comma-separated remote-config list. Two checks are
 * registered, the local PIN against a whitelist and the country code against a country list,
 * reading from the DataStore and RemoteConfig given to the constructor. The constructor also
 * builds the URL pattern for the PAYMENT wallet from two config strings.
 */
package com.welbetia.wallet;

import android.text.TextUtils;

import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.model.DataStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class WalletAvailability {
    private List<AvailabilityCheck> checks = new ArrayList();

    DataStore services;
    public RemoteConfig settings;

    public Map<WalletType, String> urlPatterns = new HashMap<WalletType, String>();

    public WalletAvailability(DataStore bbmdsModel, RemoteConfig cs) {
        this.services = bbmdsModel;
        this.settings = cs;
        // The byte argument only selects the package-visible constructors and is not used.
        final byte b = 0;
        // Checks run in this order; isAvailable stops at the first listed one.
        this.checks.add(new WhitelistCheck(b));
        this.checks.add(new CountryCheck(b));
        // The suffix lets the base URL match with or without a trailing slash and with an optional
        // query string.
        this.urlPatterns.put(WalletType.PAYMENT, this.settings.getString("bbm_dana_wallet_url") + this.settings.getString("bbm_dana_wallet_cashier_suffix") + "/?(\\?.*)?");
    }

    public final boolean isAvailable() {
        boolean any = false;
        Iterator it = this.checks.iterator();
        while (it.hasNext()) {
            AvailabilityCheck check = (AvailabilityCheck) it.next();
            String value = check.getValue();
            String configKey = check.getConfigKey();
            String configValue = this.settings.getString(configKey);
            List allowedValues;
            if (configValue == null) {
                allowedValues = null;
            } else {
                // Entries are not trimmed, so a list written as ID, MY holds a leading-space MY
                // that does not match MY.
                allowedValues = Arrays.asList(TextUtils.split(configValue, ","));
            }
            boolean listed;
            // An empty value or a missing or empty config list makes this check count as not
            // listed.
            if (TextUtils.isEmpty(value) || allowedValues == null || allowedValues.isEmpty()) {
                listed = false;
            } else {
                Iterator entries = allowedValues.iterator();
                // Advances until a match; running out of entries leaves listed false.
                do {
                    if (!entries.hasNext()) {
                        listed = false;
                        break;
                    }
                    // Case-insensitive: country id matches config ID,MY.
                    listed = value.equalsIgnoreCase((String) entries.next());
                } while (!listed);
            }
            if (listed) {
                any = true;
                break;
            }
        }
        return any;
    }

    interface AvailabilityCheck {
        String getConfigKey();

        String getValue();
    }

    private final class CountryCheck implements AvailabilityCheck {
        private CountryCheck() {
        }

        CountryCheck(byte b) {
            this();
        }

        public final String getValue() {
            return WalletAvailability.this.services.countryInfo.getCountryCode(false);
        }

        public final String getConfigKey() {
            return "bbm_dana_wallet_country_availability";
        }
    }

    private final class WhitelistCheck implements AvailabilityCheck {
        private WhitelistCheck() {
        }

        WhitelistCheck(byte b) {
            this();
        }

        public final String getValue() {
            return WalletAvailability.this.services.getLocalPin();
        }

        public final String getConfigKey() {
            return "bbm_dana_wallet_whitelist_pins";
        }
    }

    public static enum WalletType {
        PAYMENT,
        UNKNOWN
    }
}
