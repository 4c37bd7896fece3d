/*
 * Builds a new category Store on each get(), on a fresh StickerCategoryState and the executor from
 * the main-executor provider. The reducer ServiceModule.provideStickerCategoryStore supplies
 * returns the incoming state for every action. As a result, dispatching never replaces the state
 * object.
 */
package com.welbetia.di;

import com.welbetia.stickers.category.StickerCategoryAction;
import com.welbetia.stickers.category.StickerCategoryState;
import com.welbetia.ui.state.Store;
import java.util.concurrent.Executor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * A new store of the sticker categories' state on every get(), reducing on the main executor.
 */
public final class ProvideStickerCategoryStoreFactory implements Factory<Store<StickerCategoryState, StickerCategoryAction>> {

    private final ServiceModule module;
    private final Provider<Executor> mainExecutorProvider;

    @Override
    public final Store<StickerCategoryState, StickerCategoryAction> get() {
        // Each call makes a separate store. A null from the module becomes a NullPointerException
        // with this message.
        return Preconditions.checkNotNull(module.provideStickerCategoryStore(mainExecutorProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * These asserts only run with assertions enabled.
     */
    private ProvideStickerCategoryStoreFactory(ServiceModule module, Provider<Executor> mainExecutorProvider) {
        assert module != null;
        this.module = module;
        assert mainExecutorProvider != null;
        this.mainExecutorProvider = mainExecutorProvider;
    }

    public static Factory<Store<StickerCategoryState, StickerCategoryAction>> create(ServiceModule module, Provider<Executor> mainExecutorProvider) {
        return new ProvideStickerCategoryStoreFactory(module, mainExecutorProvider);
    }
}
