package com.welbetia.stickers.category;

import com.welbetia.model.DataStore;

/**
 * Holds what a category screen is injected with: the categories' repository and the data store.
 */
public class StickerCategoryHolder {
    StickerCategoryRepository repository;
    DataStore dataStore;
}
