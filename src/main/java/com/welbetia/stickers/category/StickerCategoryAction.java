package com.welbetia.stickers.category;

import com.welbetia.ui.state.Action;

/**
 * Actions on the sticker store's category list, dispatched to its store.
 */
public abstract class StickerCategoryAction implements Action {
}
