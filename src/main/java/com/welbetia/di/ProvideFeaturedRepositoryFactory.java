/*
 * Builds a FeaturedStickerPresenter by passing three things to
 * ServiceModule.provideFeaturedPresenter: the featured screen's store, a FeaturedStickerFetcher
 * and an RxJava Scheduler. The store and fetcher have the types produced by
 * ProvideFeaturedStoreFactory and ProvideFeaturedFetcherFactory. Resolving this presenter can
 * therefore set off those factories too, depending on how the component links the providers. Each
 * get() re-reads all three providers.
 */
package com.welbetia.di;

import com.welbetia.stickers.featured.FeaturedStickerAction;
import com.welbetia.stickers.featured.FeaturedStickerFetcher;
import com.welbetia.stickers.featured.FeaturedStickerPresenter;
import com.welbetia.stickers.featured.FeaturedStickerState;
import com.welbetia.ui.state.Store;
import io.reactivex.Scheduler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * A new presenter on every get().
 */
public final class ProvideFeaturedRepositoryFactory implements Factory<FeaturedStickerPresenter> {
    private final ServiceModule module;
    private final Provider<Store<FeaturedStickerState, FeaturedStickerAction>> storeProvider;
    private final Provider<FeaturedStickerFetcher> fetcherProvider;
    private final Provider<Scheduler> schedulerProvider;

    private ProvideFeaturedRepositoryFactory(ServiceModule module, Provider<Store<FeaturedStickerState, FeaturedStickerAction>> storeProvider, Provider<FeaturedStickerFetcher> fetcherProvider, Provider<Scheduler> schedulerProvider) {
        // These null checks work only under enabled assertions. A null provider otherwise surfaces
        // as a NullPointerException in get().
        assert module != null;
        this.module = module;
        assert storeProvider != null;
        this.storeProvider = storeProvider;
        assert fetcherProvider != null;
        this.fetcherProvider = fetcherProvider;
        assert schedulerProvider != null;
        this.schedulerProvider = schedulerProvider;
    }

    @Override
    public FeaturedStickerPresenter get() {
        // The store is resolved first, then the fetcher, then the scheduler. A null presenter
        // turns into a NullPointerException with this message.
        return Preconditions.checkNotNull(module.provideFeaturedPresenter(storeProvider.get(), fetcherProvider.get(), schedulerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * create() is the only way to construct the factory, because the constructor is private.
     */
    public static Factory<FeaturedStickerPresenter> create(ServiceModule module, Provider<Store<FeaturedStickerState, FeaturedStickerAction>> storeProvider, Provider<FeaturedStickerFetcher> fetcherProvider, Provider<Scheduler> schedulerProvider) {
        return new ProvideFeaturedRepositoryFactory(module, storeProvider, fetcherProvider, schedulerProvider);
    }
}
