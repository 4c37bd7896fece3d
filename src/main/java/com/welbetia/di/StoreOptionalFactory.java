package com.welbetia.di;

import com.welbetia.store.dataobjects.ServiceList;
import com.welbetia.util.ObservableValue;
import com.google.common.base.Optional;

/**
 * Each get() call returns whatever provideStoreOptional returns. No instance is kept here, so any
 * sharing depends on how this factory is used.
 */
public final class StoreOptionalFactory implements dagger.internal.Factory<ObservableValue<Optional<ServiceList>>> {
    private final AppModule module;

    private StoreOptionalFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public final ObservableValue<Optional<ServiceList>> get() {
        return (ObservableValue<Optional<ServiceList>>) dagger.internal.Preconditions.checkNotNull(AppModule.provideStoreOptional(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static dagger.internal.Factory<ObservableValue<Optional<ServiceList>>> create(AppModule module) {
        return new StoreOptionalFactory(module);
    }
}
