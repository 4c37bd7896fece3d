package com.welbetia.util;

import java.util.Locale;

/**
 * The device's locale, as it was when the app component was built.
 */
public final class DeviceLocale {

    public final Locale locale;

    public DeviceLocale(Locale locale) {
        this.locale = locale;
    }
}
