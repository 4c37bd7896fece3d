package com.welbetia.ui.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pager transition of the picture viewer: the page moving out shrinks and fades while the next
 * one slides in over it.
 */
public class PageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen.
            page.setAlpha(0f);
            return;
        }
        final float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        final float verticalMargin = page.getHeight() * (1 - scale) / 2;
        final float horizontalMargin = page.getWidth() * (1 - scale) / 2;
        if (position < 0) {
            page.setTranslationX(horizontalMargin - verticalMargin / 2);
        } else {
            page.setTranslationX(-horizontalMargin + verticalMargin / 2);
        }
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
