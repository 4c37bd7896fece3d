package com.welbetia.di;

import com.welbetia.ui.action.StickerPickerAction;
import com.welbetia.ui.picker.StickerPickerState;
import com.welbetia.ui.presenter.MeTabPresenter;
import com.welbetia.ui.state.Store;
import com.welbetia.wallet.WalletAvailability;

import java.util.concurrent.Executor;

/**
 * The activity component's module for view state stores (see ProvideChannelStoreFactory and
 * ProvideChannelRepositoryFactory).
 */
public final class ViewModelModule {

    /** The me tab's menu state, empty at first, reduced on the executor. */
    public final Store<StickerPickerState, StickerPickerAction> provideMeTabStore(Executor executor) {
        return new Store<StickerPickerState, StickerPickerAction>(new StickerPickerState.Builder().build(),
                new StickerPickerAction.StickerPickerReducer(), executor);
    }

    public final MeTabPresenter provideMeTabPresenter(Store<StickerPickerState, StickerPickerAction> store,
            WalletAvailability walletAvailability) {
        return new MeTabPresenter(store, walletAvailability);
    }
}
