/*
 * Builds a new pack-loading Store on each get() from the executor the main-executor provider
 * resolves. ServiceModule.providePackLoadStore seeds the store with an empty PackLoadState from
 * its builder and a PackLoadReducer, and the store reduces on that executor.
 */
package com.welbetia.di;

import com.welbetia.ui.action.PackLoadAction;
import com.welbetia.ui.picker.PackLoadState;
import com.welbetia.ui.state.Store;
import java.util.concurrent.Executor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * A new store of the sticker pack list's loading state on every get(), reducing on the main executor.
 */
public final class ProvidePackLoadStoreFactory implements Factory<Store<PackLoadState, PackLoadAction>> {

    private final ServiceModule module;
    private final Provider<Executor> mainExecutorProvider;

    @Override
    public final Store<PackLoadState, PackLoadAction> get() {
        // Nothing is cached, so two injections get two separate stores. If the module returns
        // null, checkNotNull throws a NullPointerException with this message.
        return Preconditions.checkNotNull(module.providePackLoadStore(mainExecutorProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * These asserts guard against nulls only with assertions enabled.
     */
    private ProvidePackLoadStoreFactory(ServiceModule module, Provider<Executor> mainExecutorProvider) {
        assert module != null;
        this.module = module;
        assert mainExecutorProvider != null;
        this.mainExecutorProvider = mainExecutorProvider;
    }

    public static Factory<Store<PackLoadState, PackLoadAction>> create(ServiceModule module, Provider<Executor> mainExecutorProvider) {
        return new ProvidePackLoadStoreFactory(module, mainExecutorProvider);
    }
}
