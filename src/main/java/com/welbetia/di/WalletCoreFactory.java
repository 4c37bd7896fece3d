package com.welbetia.di;

import com.welbetia.model.DataStore;
import com.welbetia.coreconfig.RemoteConfig;
import com.welbetia.wallet.WalletAvailability;

/**
 * Produces WalletAvailability. Each a() call reads both providers, dataStore first since Java
 * evaluates arguments left to right, then passes them to provideWalletAvailability. Nothing is
 * cached here.
 */
public final class WalletCoreFactory implements a.a.b_2<WalletAvailability> {
    private final AppModule module;
    private final javax.a.a_2<DataStore> dataStoreProvider;
    private final javax.a.a_2<RemoteConfig> remoteConfigProvider;

    private WalletCoreFactory(AppModule module, javax.a.a_2<DataStore> dataStoreProvider, javax.a.a_2<RemoteConfig> remoteConfigProvider) {
        assert module != null;
        this.module = module;
        assert dataStoreProvider != null;
        this.dataStoreProvider = dataStoreProvider;
        assert remoteConfigProvider != null;
        this.remoteConfigProvider = remoteConfigProvider;
    }

    @Override
    public final WalletAvailability a() {
        return (WalletAvailability) a.a.d_2.a(AppModule.provideWalletAvailability((DataStore) this.dataStoreProvider.a(), (RemoteConfig) this.remoteConfigProvider.a()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static a.a.b_2<WalletAvailability> create(AppModule module, javax.a.a_2<DataStore> dataStoreProvider, javax.a.a_2<RemoteConfig> remoteConfigProvider) {
        return new WalletCoreFactory(module, dataStoreProvider, remoteConfigProvider);
    }
}
