/*
 * Fills a GalleryFragment's presenter and stateHolder fields from two providers, calling each
 * provider's get() once per injection. Instances come only from the static create factory, which
 * passes both providers to the private constructor. injectMembers casts its argument and assigns
 * the presenter before the state holder.
 */
package com.welbetia.gallery.ui;

import com.welbetia.gallery.state.GalleryLoader;
import com.welbetia.gallery.state.GalleryPresenter;
import com.welbetia.util.ObservableValue;

public final class GalleryFragment_MembersInjector implements dagger.MembersInjector {
    private final javax.inject.Provider<ObservableValue<GalleryLoader>> cacheProvider;
    private final javax.inject.Provider<GalleryPresenter> repositoryProvider;

    @Override
    public final void injectMembers(Object obj) {
        GalleryFragment galleryFragment = (GalleryFragment) obj;
        // A null target is rejected with NullPointerException before either provider is called, so
        // no provider work happens for a null argument.
        if (galleryFragment == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        galleryFragment.presenter = this.repositoryProvider.get();
        galleryFragment.stateHolder = this.cacheProvider.get();
    }

    private GalleryFragment_MembersInjector(javax.inject.Provider<GalleryPresenter> repositoryProvider, javax.inject.Provider<ObservableValue<GalleryLoader>> cacheProvider) {
        // These null checks run only when Java assertions are enabled at runtime; otherwise the
        // constructor stores whatever provider it is given.
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
        assert cacheProvider != null;
        this.cacheProvider = cacheProvider;
    }

    public static dagger.MembersInjector<GalleryFragment> create(javax.inject.Provider<GalleryPresenter> repositoryProvider, javax.inject.Provider<ObservableValue<GalleryLoader>> cacheProvider) {
        return new GalleryFragment_MembersInjector(repositoryProvider, cacheProvider);
    }
}
