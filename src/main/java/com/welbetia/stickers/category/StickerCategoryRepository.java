package com.welbetia.stickers.category;

import com.welbetia.ui.state.Store;

/**
 * The sticker store's categories: the store that holds their state and the fetcher that loads
 * them from the store's server.
 */
public final class StickerCategoryRepository {

    final Store<StickerCategoryState, StickerCategoryAction> store;
    final StickerCategoryFetcher fetcher;

    public StickerCategoryRepository(Store<StickerCategoryState, StickerCategoryAction> store, StickerCategoryFetcher fetcher) {
        this.store = store;
        this.fetcher = fetcher;
    }
}
