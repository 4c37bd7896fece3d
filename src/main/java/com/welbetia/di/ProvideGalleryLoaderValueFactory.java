/*
 * Wraps a gallery loader, taken from its provider, in a new ObservableValue on each get.
 */
package com.welbetia.di;

import com.welbetia.gallery.state.GalleryLoader;
import com.welbetia.util.ObservableValue;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideGalleryLoaderValueFactory implements Factory<ObservableValue<GalleryLoader>> {

    private final AppModule module;
    private final Provider<GalleryLoader> galleryLoaderProvider;

    @Override
    public final ObservableValue<GalleryLoader> get() {
        // If the provider is ProvideGalleryLoaderFactory, each holder starts from a freshly built
        // loader. A scoped provider would make every holder start from the same loader.
        return (ObservableValue<GalleryLoader>) Preconditions.checkNotNull(AppModule.provideGalleryLoaderValue(this.galleryLoaderProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideGalleryLoaderValueFactory(AppModule module,
                                             Provider<GalleryLoader> galleryLoaderProvider) {
        assert module != null;
        this.module = module;
        assert galleryLoaderProvider != null;
        this.galleryLoaderProvider = galleryLoaderProvider;
    }

    /**
     * Taking a provider here rather than a loader defers building the loader until get runs, once
     * per get.
     */
    public static Factory<ObservableValue<GalleryLoader>> create(AppModule module,
                                                                 Provider<GalleryLoader> galleryLoaderProvider) {
        return new ProvideGalleryLoaderValueFactory(module, galleryLoaderProvider);
    }
}
