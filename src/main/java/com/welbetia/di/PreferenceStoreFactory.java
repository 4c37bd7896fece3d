package com.welbetia.di;

import com.welbetia.util.crypto.CryptoHelper;

/**
 * Produces a CryptoHelper. Each a() call asks AppModule.provideCryptoHelper again; built only
 * through create().
 */
public final class PreferenceStoreFactory implements a.a.b_2<CryptoHelper> {
    private final AppModule module;

    private PreferenceStoreFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public final CryptoHelper a() {
        return (CryptoHelper) a.a.d_2.a(AppModule.provideCryptoHelper(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static a.a.b_2<CryptoHelper> create(AppModule module) {
        return new PreferenceStoreFactory(module);
    }
}
