/*
 * Builds a DataStoreWrapper on each get from the module's mainComponent and a data store taken
 * from its provider. The wrapper is constructed here directly rather than through an AppModule
 * method.
 */
package com.welbetia.di;

import com.welbetia.model.DataStore;
import com.welbetia.util.DataStoreWrapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideDataStoreWrapperFactory implements Factory<DataStoreWrapper> {

    private final AppModule module;
    private final Provider<DataStore> dataStoreProvider;

    @Override
    public final DataStoreWrapper get() {
        // The data store is fetched before the wrapper is constructed. With a module from the
        // Alaska constructor, mainComponent is null and is passed on as null.
        DataStore dataStore = this.dataStoreProvider.get();
        return (DataStoreWrapper) Preconditions.checkNotNull(new DataStoreWrapper(this.module.mainComponent, dataStore),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideDataStoreWrapperFactory(AppModule module,
                                           Provider<DataStore> dataStoreProvider) {
        assert module != null;
        this.module = module;
        assert dataStoreProvider != null;
        this.dataStoreProvider = dataStoreProvider;
    }

    public static Factory<DataStoreWrapper> create(AppModule module,
                                                   Provider<DataStore> dataStoreProvider) {
        return new ProvideDataStoreWrapperFactory(module, dataStoreProvider);
    }
}
