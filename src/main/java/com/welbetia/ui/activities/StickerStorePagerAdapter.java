/*
 * Supplies the pages of the sticker store's tabbed pager. Static position constants map each pager
 * index to one kind of page. getItem builds the fragment for an index and getPageTitle returns the
 * matching string resource. Both methods test the positions in the same order and throw
 * IllegalArgumentException for an index that maps to nothing. The updateAfterPurchase flag given
 * to the constructor is passed on to both sticker pack list pages.
 */
package com.welbetia.ui.activities;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zennonix.app.R;
import com.welbetia.analytics.StickerPackLogger;
import com.welbetia.stickers.StickerCallback;
import com.welbetia.stickers.category.StickerCategoryListFragment;
import com.welbetia.stickers.featured.FeaturedStickersFragment;
import com.welbetia.ui.fragments.StickerPackListFragment;

public final class StickerStorePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    /**
     * With featuredEnabled false the layout is new=0, free=1, category=2 and featured=-1. A pager
     * index is never negative, so the featured branches are not reached. Setting it to true moves
     * new, free and category up by one and puts featured at 0.
     */
    private static final boolean featuredEnabled = false;
    private static final int CATEGORY_POSITION = (featuredEnabled ? 3 : 2);
    public static final StickerStorePagerAdapter.ConstructorMarker DEFAULT_MARKER = new StickerStorePagerAdapter.ConstructorMarker((byte) 0);
    private static final int FEATURED_POSITION = (featuredEnabled ? 0 : -1);
    private static final int FREE_POSITION = (featuredEnabled ? 2 : 1);
    private static final int NEW_POSITION = (featuredEnabled ? 1 : 0);
    private static final int PAGE_COUNT = 3;
    private final Resources resources;
    private final boolean updateAfterPurchase;

    private final StickerPackLogger tracker;
    /**
     * Package-private and never assigned in this class. It is read only when the featured page is
     * built, and it is skipped when null.
     */
    StickerCallback moveTabListener;

    public StickerStorePagerAdapter(Resources resources, FragmentManager fm, boolean updateAfterPurchase, StickerPackLogger tracker) {
        super(fm);
        this.resources = resources;
        this.updateAfterPurchase = updateAfterPurchase;
        this.tracker = tracker;
    }

    /**
     * The private no-argument constructor is reachable only through the byte overload, which
     * ignores its argument.
     */
    public static final class ConstructorMarker {
            private ConstructorMarker() {
        }

            public ConstructorMarker(byte b) {
                this();
            }
    }

    /**
     * Lets callers select the new-stickers tab without knowing the featured setting; with featured
     * off this returns 0.
     */
    public static final int getNewStickersPosition() {
        return NEW_POSITION;
    }

    @Override
        public final Fragment getItem(int position) {
        if (position == NEW_POSITION) {
            // The two list pages differ only in the key string they pass ("stickerpacks" or
            // "free_stickerpacks"). Both get the same updateAfterPurchase flag.
            StickerPackListFragment stickerPacks = StickerPackListFragment.newInstance("stickerpacks", updateAfterPurchase);
            return stickerPacks;
        }
        if (position == FREE_POSITION) {
            StickerPackListFragment freePacks = StickerPackListFragment.newInstance("free_stickerpacks", updateAfterPurchase);
            return freePacks;
        }
        if (position == FEATURED_POSITION) {
            FeaturedStickersFragment featured = new FeaturedStickersFragment();
            if (moveTabListener != null) {
                featured.setStickerCallback(moveTabListener);
            }
            return featured;
        }
        if (position == CATEGORY_POSITION) {
            StickerCategoryListFragment category = StickerCategoryListFragment.newInstance();
            return category;
        }
        // Reached for any index outside the mapped positions, for example 3 when featured is off.
        throw new IllegalArgumentException("No fragment at position: ".concat(String.valueOf(position)));
    }

    @Override
        public final int getCount() {
        return PAGE_COUNT;
    }

    @Override
        public final CharSequence getPageTitle(int position) {
        // Titles come from the Resources given to the constructor, not from the current context.
        if (position == NEW_POSITION) {
            return resources.getString(R.string.sticker_store_collection_new_stickers);
        }
        if (position == FREE_POSITION) {
            return resources.getString(R.string.sticker_store_collection_free_stickers);
        }
        if (position == FEATURED_POSITION) {
            return resources.getString(R.string.sticker_store_collection_featured_stickers);
        }
        if (position == CATEGORY_POSITION) {
            return resources.getString(R.string.sticker_store_collection_category_stickers);
        }
        // Uses the same position mapping and the same exception as getItem(int).
        throw new IllegalArgumentException("No fragment at position: ".concat(String.valueOf(position)));
    }
}
