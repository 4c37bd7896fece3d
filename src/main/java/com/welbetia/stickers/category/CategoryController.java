package com.welbetia.stickers.category;

/**
 * Drives a sticker category screen from what it is injected with (see {@link StickerCategoryHolder}).
 */
public final class CategoryController extends StickerCategoryHolder {
}
