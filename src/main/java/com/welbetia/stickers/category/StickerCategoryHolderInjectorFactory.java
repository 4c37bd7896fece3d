/*
 * Dagger members injector for StickerCategoryHolder. create wraps the two providers, and each
 * injectMembers call fills the holder's repository and data store fields from them. Whether
 * repeated calls hand out the same instances depends on what the providers return.
 */
package com.welbetia.stickers.category;

import com.welbetia.model.DataStore;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Injects a {@link StickerCategoryHolder} with a fresh get() from each provider on every call.
 */
public final class StickerCategoryHolderInjectorFactory implements MembersInjector<StickerCategoryHolder> {
    private final Provider<StickerCategoryRepository> repositoryProvider;
    private final Provider<DataStore> dataStoreProvider;

    private StickerCategoryHolderInjectorFactory(Provider<StickerCategoryRepository> repositoryProvider, Provider<DataStore> dataStoreProvider) {
        this.repositoryProvider = repositoryProvider;
        this.dataStoreProvider = dataStoreProvider;
    }

    @Override
    public void injectMembers(StickerCategoryHolder holder) {
        // Fails at once with a clear message instead of an anonymous NullPointerException on the
        // first field assignment.
        if (holder == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        holder.repository = repositoryProvider.get();
        holder.dataStore = dataStoreProvider.get();
    }

    public static MembersInjector<StickerCategoryHolder> create(Provider<StickerCategoryRepository> repositoryProvider, Provider<DataStore> dataStoreProvider) {
        return new StickerCategoryHolderInjectorFactory(repositoryProvider, dataStoreProvider);
    }
}
