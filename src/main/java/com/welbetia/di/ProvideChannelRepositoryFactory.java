/*
 * Builds a MeTabPresenter by giving a sticker picker store and the wallet availability to
 * ViewModelModule.provideMeTabPresenter. The store provider has type Store<StickerPickerState,
 * StickerPickerAction>, the same type ProvideChannelStoreFactory supplies, so the presenter and
 * that store meet through this binding. Both providers are read again on every get(). Whether two
 * presenters share one store therefore depends on how the store binding is scoped.
 */
package com.welbetia.di;

import com.welbetia.ui.action.StickerPickerAction;
import com.welbetia.ui.picker.StickerPickerState;
import com.welbetia.ui.presenter.MeTabPresenter;
import com.welbetia.ui.state.Store;
import com.welbetia.wallet.WalletAvailability;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The me tab's presenter (the component names it the channel repository) on its store and the wallet's availability.
 */
public final class ProvideChannelRepositoryFactory implements Factory<MeTabPresenter> {

    private final ViewModelModule module;
    private final Provider<Store<StickerPickerState, StickerPickerAction>> storeProvider;
    private final Provider<WalletAvailability> walletAvailabilityProvider;

    @Override
    public final MeTabPresenter get() {
        // The store is resolved before the wallet availability because arguments are evaluated
        // left to right. A null presenter raises a NullPointerException with this message.
        return Preconditions.checkNotNull(module.provideMeTabPresenter(storeProvider.get(), walletAvailabilityProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideChannelRepositoryFactory(ViewModelModule module, Provider<Store<StickerPickerState, StickerPickerAction>> storeProvider, Provider<WalletAvailability> walletAvailabilityProvider) {
        // The asserts guard against null providers only when assertions are on. Without them a
        // null slips through until get() dereferences it.
        assert module != null;
        this.module = module;
        assert storeProvider != null;
        this.storeProvider = storeProvider;
        assert walletAvailabilityProvider != null;
        this.walletAvailabilityProvider = walletAvailabilityProvider;
    }

    /**
     * create() is the sole way to construct this factory, and it exposes it just as a Factory of
     * MeTabPresenter.
     */
    public static Factory<MeTabPresenter> create(ViewModelModule module, Provider<Store<StickerPickerState, StickerPickerAction>> storeProvider, Provider<WalletAvailability> walletAvailabilityProvider) {
        return new ProvideChannelRepositoryFactory(module, storeProvider, walletAvailabilityProvider);
    }
}
