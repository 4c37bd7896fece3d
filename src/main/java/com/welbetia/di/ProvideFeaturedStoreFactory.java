/*
 * Supplies the Store<FeaturedStickerState, FeaturedStickerAction>, which is the type the featured
 * presenter's factory takes as its store. It hands the main executor from its provider to
 * ServiceModule.provideFeaturedStore. The module is called again on every get(), so keeping a
 * single store depends on the component's scoping.
 */
package com.welbetia.di;

import com.welbetia.stickers.featured.FeaturedStickerAction;
import com.welbetia.stickers.featured.FeaturedStickerState;
import com.welbetia.ui.state.Store;
import java.util.concurrent.Executor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * A new store of the featured stickers screen's state on every get(), reducing on the main executor.
 */
public final class ProvideFeaturedStoreFactory implements Factory<Store<FeaturedStickerState, FeaturedStickerAction>> {

    private final ServiceModule module;
    private final Provider<Executor> mainExecutorProvider;

    @Override
    public final Store<FeaturedStickerState, FeaturedStickerAction> get() {
        // The executor provider is asked on each call. A null store throws a NullPointerException
        // carrying this message.
        return Preconditions.checkNotNull(module.provideFeaturedStore(mainExecutorProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideFeaturedStoreFactory(ServiceModule module, Provider<Executor> mainExecutorProvider) {
        // These checks only run with assertions enabled. Without them a null argument goes
        // unnoticed until get().
        assert module != null;
        this.module = module;
        assert mainExecutorProvider != null;
        this.mainExecutorProvider = mainExecutorProvider;
    }

    public static Factory<Store<FeaturedStickerState, FeaturedStickerAction>> create(ServiceModule module, Provider<Executor> mainExecutorProvider) {
        return new ProvideFeaturedStoreFactory(module, mainExecutorProvider);
    }
}
