package com.welbetia.stickers.category;

import com.welbetia.ui.state.State;

/**
 * The state of the sticker store's category list, held by its store.
 */
public final class StickerCategoryState implements State {
}
