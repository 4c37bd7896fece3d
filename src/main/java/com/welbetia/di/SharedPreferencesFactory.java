package com.welbetia.di;

import android.content.SharedPreferences;

/**
 * Built only through create(). Each a() call asks AppModule.providePreferences again; nothing is
 * cached here.
 */
public final class SharedPreferencesFactory implements a.a.b_2<SharedPreferences> {
    private final AppModule module;

    private SharedPreferencesFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public final SharedPreferences a() {
        return (SharedPreferences) a.a.d_2.a(AppModule.providePreferences(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static a.a.b_2<SharedPreferences> create(AppModule module) {
        return new SharedPreferencesFactory(module);
    }
}
