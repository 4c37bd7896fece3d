/*
 * Returns a newly built, empty gallery loader from AppModule.provideGalleryLoader on each get.
 */
package com.welbetia.di;

import com.welbetia.gallery.state.GalleryLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideGalleryLoaderFactory implements Factory<GalleryLoader> {

    private final AppModule module;

    @Override
    public final GalleryLoader get() {
        // With no inputs, every get runs the builder again, so two callers never share a loader
        // through this factory.
        return (GalleryLoader) Preconditions.checkNotNull(AppModule.provideGalleryLoader(),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    private ProvideGalleryLoaderFactory(AppModule module) {
        assert module != null;
        this.module = module;
    }

    public static Factory<GalleryLoader> create(AppModule module) {
        return new ProvideGalleryLoaderFactory(module);
    }
}
