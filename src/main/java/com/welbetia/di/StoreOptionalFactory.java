package com.welbetia.di;

import com.welbetia.store.dataobjects.StoreEntry;
import com.welbetia.util.ObservableValue;
import com.google.b.a.i;

/**
 * Each a() call returns whatever provideStoreOptional returns. No instance is kept here, so any
 * sharing depends on how this factory is used.
 */
public final class StoreOptionalFactory implements dagger.internal.Factory<ObservableValue<i<StoreEntry>>> {
    private final AppModule module;

    private StoreOptionalFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public final ObservableValue<i<StoreEntry>> get() {
        return (ObservableValue<i<StoreEntry>>) dagger.internal.Preconditions.checkNotNull(AppModule.provideStoreOptional(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static dagger.internal.Factory<ObservableValue<i<StoreEntry>>> create(AppModule module) {
        return new StoreOptionalFactory(module);
    }
}
