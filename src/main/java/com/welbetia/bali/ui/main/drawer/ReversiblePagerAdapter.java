package com.welbetia.bali.ui.main.drawer;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.welbetia.util.UiUtils;

public abstract class ReversiblePagerAdapter extends FragmentPagerAdapter {

    public ReversiblePagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    /**
     * Returns the number of pages
     * @return the number of pages
     */
    @Override
    public abstract int getCount();

    public abstract int getPageType(int position);

    public abstract int getPageId(int position);

    public abstract View getPageView(int position);

    /**
     * Returns the page index for a position, reversed when UiUtils.isRtl() holds and there is
     * more than one page.
     * @param position the index of the item being drawn
     * @return the page number to be drawn
     */
    public final int toPosition(final int position) {

        // In RTL with n pages, position p maps to n-1-p, e.g. with 4 pages 0 becomes 3 and 3
        // becomes 0. Zero or one page leaves the position unchanged.
        if (UiUtils.isRtl() && getCount() > 0) {
            int position1 = position;
            int count = getCount();
            if (count != 1) {
                position1 = count - 1 - position1;
            }
            return position1;
        }

        return position;
    }

}
