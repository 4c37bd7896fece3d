/*
 * Builds a GalleryPresenter on each get from an executor and a gallery loader taken from their
 * providers. AppModule.provideGalleryPresenter puts both into a new Store for the presenter.
 */
package com.welbetia.di;

import java.util.concurrent.Executor;

import com.welbetia.gallery.state.GalleryLoader;
import com.welbetia.gallery.state.GalleryPresenter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvideGalleryPresenterFactory implements Factory<GalleryPresenter> {

    private final AppModule module;
    private final Provider<Executor> executorProvider;
    private final Provider<GalleryLoader> galleryLoaderProvider;

    @Override
    public final GalleryPresenter get() {
        // Following argument order, the executor is fetched before the loader. Each get creates
        // its own Store, so presenters from separate gets hold separate stores.
        return (GalleryPresenter) Preconditions.checkNotNull(AppModule.provideGalleryPresenter(this.executorProvider.get(), this.galleryLoaderProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * The asserts check the module and both providers only when assertions are on. Otherwise a
     * null provider surfaces as NullPointerException at the first get.
     */
    private ProvideGalleryPresenterFactory(AppModule module,
                                           Provider<Executor> executorProvider,
                                           Provider<GalleryLoader> galleryLoaderProvider) {
        assert module != null;
        this.module = module;
        assert executorProvider != null;
        this.executorProvider = executorProvider;
        assert galleryLoaderProvider != null;
        this.galleryLoaderProvider = galleryLoaderProvider;
    }

    public static Factory<GalleryPresenter> create(AppModule module,
                                                   Provider<Executor> executorProvider, Provider<GalleryLoader> galleryLoaderProvider) {
        return new ProvideGalleryPresenterFactory(module, executorProvider, galleryLoaderProvider);
    }
}
