/*
 * Supplies the Store<StickerPickerState, StickerPickerAction> that the me tab presenter factory
 * consumes. It passes the main executor from its provider to ViewModelModule.provideMeTabStore.
 * Each get() calls the module again, so the component's scoping of this binding decides whether
 * one store is shared.
 */
package com.welbetia.di;

import com.welbetia.ui.action.StickerPickerAction;
import com.welbetia.ui.picker.StickerPickerState;
import com.welbetia.ui.state.Store;
import java.util.concurrent.Executor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The me tab's menu state store (the component names it the channel store), reducing on the main executor.
 */
public final class ProvideChannelStoreFactory implements Factory<Store<StickerPickerState, StickerPickerAction>> {

    private final ViewModelModule module;
    private final Provider<Executor> mainExecutorProvider;

    @Override
    public final Store<StickerPickerState, StickerPickerAction> get() {
        // The executor is resolved on every call. A null store from the module throws a
        // NullPointerException carrying this message.
        return Preconditions.checkNotNull(module.provideMeTabStore(mainExecutorProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideChannelStoreFactory(ViewModelModule module, Provider<Executor> mainExecutorProvider) {
        // These checks only run with assertions enabled. A null module or executor provider
        // otherwise fails inside get().
        assert module != null;
        this.module = module;
        assert mainExecutorProvider != null;
        this.mainExecutorProvider = mainExecutorProvider;
    }

    public static Factory<Store<StickerPickerState, StickerPickerAction>> create(ViewModelModule module, Provider<Executor> mainExecutorProvider) {
        return new ProvideChannelStoreFactory(module, mainExecutorProvider);
    }
}
