/*
 * A Dagger members injector for StickerPackListFragment that sets three fields from three
 * providers. It is built only through create(), whose argument order matches the constructor's,
 * and injectMembers() is then called on an existing fragment.
 */
package com.welbetia.ui.fragments;

import com.welbetia.analytics.StickerPackLogger;
import com.welbetia.model.DataStore;
import com.welbetia.ui.presenter.StickerPackPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FragmentMembersInjectorFactory implements MembersInjector<StickerPackListFragment> {
    private final Provider<StickerPackLogger> coreProvider;
    private final Provider<StickerPackPresenter> uiProvider;
    private final Provider<DataStore> prefsProvider;

    @Override
    public final void injectMembers(StickerPackListFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Provider names don't match field names: coreProvider fills analytics, uiProvider fills
        // presenter, and prefsProvider fills stickerPackManager. A null instance throws before any
        // provider is asked.
        instance.analytics = coreProvider.get();
        instance.presenter = uiProvider.get();
        instance.stickerPackManager = prefsProvider.get();
    }

    private FragmentMembersInjectorFactory(
            final Provider<StickerPackLogger> coreProvider,
            final Provider<StickerPackPresenter> uiProvider,
            final Provider<DataStore> prefsProvider) {
        // The asserts check only when Java assertions are enabled, so a null provider can
        // otherwise reach get().
        assert coreProvider != null;
        this.coreProvider = coreProvider;
        assert uiProvider != null;
        this.uiProvider = uiProvider;
        assert prefsProvider != null;
        this.prefsProvider = prefsProvider;
    }

    public static MembersInjector<StickerPackListFragment> create(
            final Provider<StickerPackLogger> coreProvider,
            final Provider<StickerPackPresenter> uiProvider,
            final Provider<DataStore> prefsProvider) {
        return new FragmentMembersInjectorFactory(coreProvider, uiProvider, prefsProvider);
    }
}
