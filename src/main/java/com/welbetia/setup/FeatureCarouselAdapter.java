/*
 * Pager adapter for a feature carousel that looks endless. It reports 1000 pages and maps each
 * page position onto the five features built in the constructor by taking the position modulo the
 * feature count. Each page inflates the carousel item layout and shows only the feature's
 * illustration. The adapter hands a CarouselPage back to the pager as the page key, and later
 * casts that key to find the page's view and position.
 */
package com.welbetia.setup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennonix.app.R;

import java.util.ArrayList;
import java.util.List;

final class FeatureCarouselAdapter extends PagerAdapter {

    /**
     * Fixed virtual page count, far above the real number of features; for example, page 7 shows
     * feature 7 % 5 = 2, the share-location entry.
     */
    private final int virtualCount = 1000;
    List<FeatureItem> features;

    FeatureCarouselAdapter(Context c) {
        List<FeatureItem> items = new ArrayList<FeatureItem>();
        items.add(new FeatureItem(c.getString(R.string.feature_calling), c.getString(R.string.feature_calling_description), ContextCompat.getDrawable(c, R.drawable.illus_calling)));
        items.add(new FeatureItem(c.getString(R.string.feature_stickers), c.getString(R.string.feature_stickers_description), ContextCompat.getDrawable(c, R.drawable.illus_stickers)));
        items.add(new FeatureItem(c.getString(R.string.feature_share_location), c.getString(R.string.feature_share_location_description), ContextCompat.getDrawable(c, R.drawable.illus_share_location)));
        items.add(new FeatureItem(c.getString(R.string.feature_retract_timed_message), c.getString(R.string.feature_retract_timed_message_description), ContextCompat.getDrawable(c, R.drawable.illus_retract_timed_message)));
        items.add(new FeatureItem(c.getString(R.string.feature_discover), c.getString(R.string.feature_discover_description), ContextCompat.getDrawable(c, R.drawable.feature_discover)));
        features = items;
    }

    /**
     * True only for indexes 0 to size minus 1 of the feature list.
     */
    final boolean isValidPosition(int i) {
        return i >= 0 && i < getFeatureCount();
    }

    final int getFeatureCount() {
        // Returns the number of valid features in the underlying list.
        return features.size();
    }

    @Override
    public final int getCount() {
        return virtualCount;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return ((CarouselPage)object).view == view;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {

        FeatureItem item = null;
        // For a non-negative position and a non-empty list, the modulo is always in range. An
        // empty list would make the modulo divide by zero and throw.
        if (isValidPosition(position % getFeatureCount())) {
            item = features.get(position % getFeatureCount());
        }

        // Inflated with attachToRoot set to false because addView below attaches it; attaching it
        // in both places would add the view twice.
        View layout = LayoutInflater.from(container.getContext()).inflate(R.layout.view_feature_carousel_item, container, false);
        ImageView iv = (ImageView) layout.findViewById(R.id.iv_feature_graphic);

        if (item != null) {
            iv.setImageDrawable(item.icon);
        }

        container.addView(layout);
        // The returned page is the key that isViewFromObject, destroyItem and getItemPosition cast
        // back to CarouselPage.
        return new CarouselPage(layout, position);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((CarouselPage)object).view);
    }

    @Override
    public final int getItemPosition(Object object) {
        // Returns the page's stored adapter position instead of the PagerAdapter constants
        // POSITION_UNCHANGED or POSITION_NONE. After notifyDataSetChanged, the pager reads this
        // value as the page's new index.
        return ((CarouselPage) object).position;
    }

    /**
     * Constructor arguments come in the order title, description, icon, which differs from the
     * order the fields are declared in.
     */
    static final class FeatureItem {
        final Drawable icon;
        final String title;
        final String description;

        FeatureItem(String t, String d, Drawable i) {
            icon = i;
            title = t;
            description = d;
        }
    }

    /**
     * Carousel page model associates a {@link View} instance to a position in
     * the carousel.
     */
    private static final class CarouselPage {
        /**
         * view is the inflated page that was added to the container, and position is the virtual
         * index it was created for.
         */
        final View view;
        final int position;

        CarouselPage(View v, int p) {
            view = v;
            position = p;
        }
    }
}
