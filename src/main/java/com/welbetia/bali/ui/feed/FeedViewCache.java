package com.welbetia.bali.ui.feed;

import android.content.Context;

/**
 * The pixel sizes the rows of the updates screen are laid out with, worked out once from the
 * screen and kept until reset (the screen's size or density may change in between).
 */
public final class FeedViewCache {
    private static final float COLLAPSED_IMAGE_HEIGHT_DP = 180f;
    private static final float ITEM_HORIZONTAL_MARGIN_DP = 8f;

    private static int collapsedImageHeight = -1;
    private static int itemHorizontalMargin = -1;

    private FeedViewCache() {
    }

    /**
     * Forgets the sizes, so the next row works them out again.
     */
    public static synchronized void reset() {
        collapsedImageHeight = -1;
        itemHorizontalMargin = -1;
    }

    /**
     * The height of a row's picture while it is collapsed.
     */
    public static synchronized int getCollapsedImageHeight(Context context) {
        if (collapsedImageHeight < 0) {
            collapsedImageHeight = toPixels(context, COLLAPSED_IMAGE_HEIGHT_DP);
        }
        return collapsedImageHeight;
    }

    /**
     * The space left and right of a row's card.
     */
    public static synchronized int getItemHorizontalMargin(Context context) {
        if (itemHorizontalMargin < 0) {
            itemHorizontalMargin = toPixels(context, ITEM_HORIZONTAL_MARGIN_DP);
        }
        return itemHorizontalMargin;
    }

    private static int toPixels(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
