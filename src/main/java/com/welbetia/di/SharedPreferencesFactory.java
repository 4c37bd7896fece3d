/*
 * Supplies SharedPreferences through dagger's Factory interface: create() wraps the module, and
 * get() forwards to the static AppModule.providePreferences and rejects a null result.
 */
package com.welbetia.di;

import android.content.SharedPreferences;

/**
 * Built only through create(). Each get() call asks AppModule.providePreferences again; nothing is
 * cached here.
 */
public final class SharedPreferencesFactory implements dagger.internal.Factory<SharedPreferences> {
    private final AppModule module;

    private SharedPreferencesFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public final SharedPreferences get() {
        // checkNotNull turns a null result into a NullPointerException with this message.
        return (SharedPreferences) dagger.internal.Preconditions.checkNotNull(AppModule.providePreferences(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static dagger.internal.Factory<SharedPreferences> create(AppModule module) {
        return new SharedPreferencesFactory(module);
    }
}
