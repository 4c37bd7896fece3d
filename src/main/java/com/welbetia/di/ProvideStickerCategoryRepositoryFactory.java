/*
 * Builds a new StickerCategoryRepository on each get() from a category Store and a
 * StickerCategoryFetcher resolved from their providers. The stores
 * ServiceModule.provideStickerCategoryStore builds use a reducer that returns its input state, so
 * dispatching to such a store never changes its state. Whether the store and fetcher are shared
 * depends only on what the providers return; this factory asks each of them once per get().
 */
package com.welbetia.di;

import com.welbetia.stickers.category.StickerCategoryAction;
import com.welbetia.stickers.category.StickerCategoryFetcher;
import com.welbetia.stickers.category.StickerCategoryRepository;
import com.welbetia.stickers.category.StickerCategoryState;
import com.welbetia.ui.state.Store;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * A new repository of the sticker categories on every get(), on its store and fetcher.
 */
public final class ProvideStickerCategoryRepositoryFactory implements Factory<StickerCategoryRepository> {

    private final ServiceModule module;
    /**
     * The store type must match the one the category store factory produces, or the component
     * cannot bind it here.
     */
    private final Provider<Store<StickerCategoryState, StickerCategoryAction>> storeProvider;
    private final Provider<StickerCategoryFetcher> fetcherProvider;

    @Override
    public final StickerCategoryRepository get() {
        // The store is resolved before the fetcher. A null repository from the module throws a
        // NullPointerException with this message.
        return Preconditions.checkNotNull(module.provideStickerCategoryRepository(storeProvider.get(), fetcherProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * The null checks take effect only with assertions enabled.
     */
    private ProvideStickerCategoryRepositoryFactory(ServiceModule module, Provider<Store<StickerCategoryState, StickerCategoryAction>> storeProvider, Provider<StickerCategoryFetcher> fetcherProvider) {
        assert module != null;
        this.module = module;
        assert storeProvider != null;
        this.storeProvider = storeProvider;
        assert fetcherProvider != null;
        this.fetcherProvider = fetcherProvider;
    }

    public static Factory<StickerCategoryRepository> create(ServiceModule module, Provider<Store<StickerCategoryState, StickerCategoryAction>> storeProvider, Provider<StickerCategoryFetcher> fetcherProvider) {
        return new ProvideStickerCategoryRepositoryFactory(module, storeProvider, fetcherProvider);
    }
}
