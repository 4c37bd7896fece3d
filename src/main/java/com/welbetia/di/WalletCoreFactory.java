/*
 * Supplies WalletAvailability by combining a DataStore and a RemoteConfig, each taken from its own
 * provider. create() wires the three inputs, and get() passes both values to the static
 * AppModule.provideWalletAvailability.
 */
package com.welbetia.di;

import com.welbetia.model.DataStore;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.wallet.WalletAvailability;

/**
 * Produces WalletAvailability. Each get() call reads both providers, dataStore first since Java
 * evaluates arguments left to right, then passes them to provideWalletAvailability. Nothing is
 * cached here.
 */
public final class WalletCoreFactory implements dagger.internal.Factory<WalletAvailability> {
    private final AppModule module;
    private final javax.inject.Provider<DataStore> dataStoreProvider;
    private final javax.inject.Provider<RemoteConfig> remoteConfigProvider;

    /**
     * The asserts are checked only with Java assertions enabled.
     */
    private WalletCoreFactory(AppModule module, javax.inject.Provider<DataStore> dataStoreProvider, javax.inject.Provider<RemoteConfig> remoteConfigProvider) {
        assert module != null;
        this.module = module;
        assert dataStoreProvider != null;
        this.dataStoreProvider = dataStoreProvider;
        assert remoteConfigProvider != null;
        this.remoteConfigProvider = remoteConfigProvider;
    }

    @Override
    public final WalletAvailability get() {
        // Both providers are asked on every call, so whatever their get() does, such as building a
        // new instance, repeats each time; a null result becomes a NullPointerException.
        return (WalletAvailability) dagger.internal.Preconditions.checkNotNull(AppModule.provideWalletAvailability((DataStore) this.dataStoreProvider.get(), (RemoteConfig) this.remoteConfigProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Both providers must be supplied here because the constructor is private.
     */
    public static dagger.internal.Factory<WalletAvailability> create(AppModule module, javax.inject.Provider<DataStore> dataStoreProvider, javax.inject.Provider<RemoteConfig> remoteConfigProvider) {
        return new WalletCoreFactory(module, dataStoreProvider, remoteConfigProvider);
    }
}
