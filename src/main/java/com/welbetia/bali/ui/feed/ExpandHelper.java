package com.welbetia.bali.ui.feed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Expands a row's picture to its whole height or collapses it to a strip, inside a list whose
 * rows then lay out again.
 */
public final class ExpandHelper {
    private static final long ANIMATION_MS = 200L;

    private ExpandHelper() {
    }

    public static void expand(ImageView imageView, View list, boolean animate) {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        setHeight(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, animate);
        list.requestLayout();
    }

    public static void collapse(ImageView imageView, View list, boolean animate) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setAdjustViewBounds(false);
        setHeight(imageView, FeedViewCache.getCollapsedImageHeight(imageView.getContext()), animate);
        list.requestLayout();
    }

    /**
     * Gives the picture a height (a layout size such as WRAP_CONTENT, or pixels), fading it in
     * when animated.
     */
    public static void setHeight(ImageView imageView, int height, boolean animate) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params != null && params.height != height) {
            params.height = height;
            imageView.setLayoutParams(params);
            if (animate) {
                imageView.setAlpha(0.5f);
                imageView.animate().alpha(1f).setDuration(ANIMATION_MS).start();
            }
        }
    }
}
