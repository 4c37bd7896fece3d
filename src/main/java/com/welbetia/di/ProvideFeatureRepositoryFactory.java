/*
 * Builds a StickerPackPresenter from three inputs: a pack loading store, a sticker pack fetcher
 * and SharedPreferences. It combines them in ServiceModule.provideStickerPackPresenter.
 * SharedPreferences is the type that PlatformModule.providePreferences returns. Each get()
 * re-reads all three providers, so any sharing of the store, fetcher or preferences between
 * presenters comes from their bindings and not from this class. The private constructor leaves
 * create() as the only entry point.
 */
package com.welbetia.di;

import android.content.SharedPreferences;
import com.welbetia.store.http.StickerPackFetcher;
import com.welbetia.ui.action.PackLoadAction;
import com.welbetia.ui.picker.PackLoadState;
import com.welbetia.ui.presenter.StickerPackPresenter;
import com.welbetia.ui.state.Store;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The sticker pack list's presenter (the component names it the feature repository), a new one on every get().
 */
public final class ProvideFeatureRepositoryFactory implements Factory<StickerPackPresenter> {

    private final ServiceModule module;
    /**
     * The store over PackLoadState and PackLoadAction. Its provider is asked again on every get(),
     * like the other two providers.
     */
    private final Provider<Store<PackLoadState, PackLoadAction>> packLoadStoreProvider;
    private final Provider<StickerPackFetcher> stickerPackFetcherProvider;
    private final Provider<SharedPreferences> sharedPreferencesProvider;

    @Override
    public final StickerPackPresenter get() {
        // Inputs are resolved in argument order: store, fetcher, then preferences. A null
        // presenter becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(module.provideStickerPackPresenter(packLoadStoreProvider.get(), stickerPackFetcherProvider.get(), sharedPreferencesProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideFeatureRepositoryFactory(ServiceModule module, Provider<Store<PackLoadState, PackLoadAction>> packLoadStoreProvider, Provider<StickerPackFetcher> stickerPackFetcherProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
        // These asserts only take effect with assertions enabled. Otherwise a null provider is
        // kept and throws when get() calls it.
        assert module != null;
        this.module = module;
        assert packLoadStoreProvider != null;
        this.packLoadStoreProvider = packLoadStoreProvider;
        assert stickerPackFetcherProvider != null;
        this.stickerPackFetcherProvider = stickerPackFetcherProvider;
        assert sharedPreferencesProvider != null;
        this.sharedPreferencesProvider = sharedPreferencesProvider;
    }

    /**
     * Returns the factory typed only as Factory<StickerPackPresenter>, so callers see nothing
     * beyond get().
     */
    public static Factory<StickerPackPresenter> create(ServiceModule module, Provider<Store<PackLoadState, PackLoadAction>> packLoadStoreProvider, Provider<StickerPackFetcher> stickerPackFetcherProvider, Provider<SharedPreferences> sharedPreferencesProvider) {
        return new ProvideFeatureRepositoryFactory(module, packLoadStoreProvider, stickerPackFetcherProvider, sharedPreferencesProvider);
    }
}
