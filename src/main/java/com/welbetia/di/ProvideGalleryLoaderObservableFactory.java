/*
 * Wraps a GalleryLoader from its provider in an ObservableValue, by passing it to the static
 * AppModule.provideGalleryLoaderValue on each get(). Every call resolves the loader again and
 * returns whatever the module builds for it. Holding one wrapper across calls is therefore up to
 * how the component scopes this binding.
 */
package com.welbetia.di;

import com.welbetia.gallery.state.GalleryLoader;
import com.welbetia.util.ObservableValue;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * The gallery loader as an observable value; scoped by the component.
 */
public final class ProvideGalleryLoaderObservableFactory implements Factory<ObservableValue<GalleryLoader>> {
    private final AppModule module;
    private final Provider<GalleryLoader> galleryLoaderProvider;

    private ProvideGalleryLoaderObservableFactory(AppModule module, Provider<GalleryLoader> galleryLoaderProvider) {
        // The asserts guard the arguments only when assertions are enabled.
        assert module != null;
        this.module = module;
        assert galleryLoaderProvider != null;
        this.galleryLoaderProvider = galleryLoaderProvider;
    }

    @Override
    public ObservableValue<GalleryLoader> get() {
        // A null wrapper from the module is rejected with a NullPointerException carrying this
        // message.
        return Preconditions.checkNotNull(AppModule.provideGalleryLoaderValue(galleryLoaderProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<ObservableValue<GalleryLoader>> create(AppModule module, Provider<GalleryLoader> galleryLoaderProvider) {
        return new ProvideGalleryLoaderObservableFactory(module, galleryLoaderProvider);
    }
}
