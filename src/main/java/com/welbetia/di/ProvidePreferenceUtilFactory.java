/*
 * Supplies a ShareHelper by resolving a DataStore and passing it to the static
 * AppModule.provideShareHelper. The store is resolved again on every get().
 */
package com.welbetia.di;

import com.welbetia.model.DataStore;
import com.welbetia.util.ShareHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The share helper of the profile and barcode screens, on the store the user's PIN is read from.
 */
public final class ProvidePreferenceUtilFactory implements Factory<ShareHelper> {

    private final AppModule module;
    private final Provider<DataStore> dataStoreProvider;

    @Override
    public final ShareHelper get() {
        // A null from AppModule becomes a NullPointerException here instead of a null ShareHelper
        // at the injection site.
        return Preconditions.checkNotNull(AppModule.provideShareHelper(dataStoreProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * The assert checks run only when assertions are enabled.
     */
    private ProvidePreferenceUtilFactory(AppModule module, Provider<DataStore> dataStoreProvider) {
        assert module != null;
        this.module = module;
        assert dataStoreProvider != null;
        this.dataStoreProvider = dataStoreProvider;
    }

    public static Factory<ShareHelper> create(AppModule module, Provider<DataStore> dataStoreProvider) {
        return new ProvidePreferenceUtilFactory(module, dataStoreProvider);
    }
}
