/*
 * Supplies a CryptoHelper through dagger's Factory interface: create() wraps the module, and get()
 * returns whatever the static AppModule.provideCryptoHelper gives, rejecting null.
 */
package com.welbetia.di;

import com.welbetia.util.crypto.CryptoHelper;

/**
 * Produces a CryptoHelper. Each get() call asks AppModule.provideCryptoHelper again; built only
 * through create().
 */
public final class PreferenceStoreFactory implements dagger.internal.Factory<CryptoHelper> {
    private final AppModule module;

    private PreferenceStoreFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public final CryptoHelper get() {
        // A null result raises a NullPointerException with this message instead of reaching the
        // caller.
        return (CryptoHelper) dagger.internal.Preconditions.checkNotNull(AppModule.provideCryptoHelper(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static dagger.internal.Factory<CryptoHelper> create(AppModule module) {
        return new PreferenceStoreFactory(module);
    }
}
