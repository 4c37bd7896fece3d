package com.welbetia.di;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zennonix.app.Alaska;

/**
 * What the platform gives the app: the application itself and its default preferences.
 */
public final class PlatformModule {
    private final Alaska alaska;

    public PlatformModule(Alaska alaska) {
        this.alaska = alaska;
    }

    public final Alaska provideAlaska() {
        return alaska;
    }

    public final SharedPreferences providePreferences() {
        return PreferenceManager.getDefaultSharedPreferences(alaska);
    }
}
