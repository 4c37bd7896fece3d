/*
 * Builds a ContactsLoader on each get from four providers: data store, ads model, contact store
 * and PYK config. Each is asked at that moment and the results go to
 * AppModule.provideContactsLoader. Holding providers rather than values means each get sees
 * whatever those providers return then: a scoped one repeats its object, an unscoped one makes a
 * new one.
 */
package com.welbetia.di;

import com.zennonix.app.PYK.PykConfig;
import com.welbetia.ads.AdsModel;
import com.welbetia.calendar.ContactStore;
import com.welbetia.invite.ContactsLoader;
import com.welbetia.model.DataStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideContactsLoaderFactory implements Factory<ContactsLoader> {

    private final AppModule module;
    private final Provider<DataStore> dataStoreProvider;
    private final Provider<AdsModel> adsModelProvider;
    private final Provider<ContactStore> contactStoreProvider;
    private final Provider<PykConfig> pykProvider;

    @Override
    public final ContactsLoader get() {
        // Arguments are evaluated left to right, so the data store is fetched first. A provider
        // that throws stops the call before any loader is built, and a null loader makes
        // checkNotNull throw.
        return (ContactsLoader) Preconditions.checkNotNull(AppModule.provideContactsLoader(this.dataStoreProvider.get(), this.adsModelProvider.get(), this.contactStoreProvider.get(), this.pykProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideContactsLoaderFactory(AppModule module,
                                         Provider<DataStore> dataStoreProvider,
                                         Provider<AdsModel> adsModelProvider,
                                         Provider<ContactStore> contactStoreProvider,
                                         Provider<PykConfig> pykProvider) {
        // These asserts run only with assertions enabled. Without them, a null provider is stored
        // and fails with NullPointerException at the first get.
        assert module != null;
        this.module = module;
        assert dataStoreProvider != null;
        this.dataStoreProvider = dataStoreProvider;
        assert adsModelProvider != null;
        this.adsModelProvider = adsModelProvider;
        assert contactStoreProvider != null;
        this.contactStoreProvider = contactStoreProvider;
        assert pykProvider != null;
        this.pykProvider = pykProvider;
    }

    /**
     * Parameters follow the order the constructor and the module method use. The four provider
     * types all differ, so swapping two fails to compile rather than failing at runtime.
     */
    public static Factory<ContactsLoader> create(AppModule module,
                                                 Provider<DataStore> dataStoreProvider,
                                                 Provider<AdsModel> adsModelProvider,
                                                 Provider<ContactStore> contactStoreProvider,
                                                 Provider<PykConfig> pykProvider) {
        return new ProvideContactsLoaderFactory(module, dataStoreProvider, adsModelProvider, contactStoreProvider, pykProvider);
    }
}
