package com.welbetia.bali.ui.main;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.welbetia.bali.ui.main.drawer.ReversiblePagerAdapter;

/**
 * The app's tab strip: tabs follow a ViewPager, and every tap on a tab (also on the one already
 * selected) is reported to the click listener with the tab's page.
 */
public class BbmTablayout extends TabLayout {

    /**
     * What a tab shows. Title only: the pager adapter's page titles (a ReversiblePagerAdapter's
     * page type words where it gives none), without icons.
     */
    public enum DisplayStyle {
        DISPLAY_TITLE_ONLY
    }

    public interface TabClickListener {
        void onTabClick(int page);
    }

    private DisplayStyle displayStyle = DisplayStyle.DISPLAY_TITLE_ONLY;
    private TabClickListener clickListener;

    public BbmTablayout(Context context) {
        super(context);
    }

    public BbmTablayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        if (viewPager != null && viewPager.getAdapter() instanceof ReversiblePagerAdapter) {
            ReversiblePagerAdapter pages = (ReversiblePagerAdapter) viewPager.getAdapter();
            for (int i = 0; i < getTabCount(); i++) {
                if (getTabAt(i).getText() == null && pages.getPageType(i) != -1) {
                    getTabAt(i).setText(pages.getPageType(i));
                }
            }
        }
    }

    public void setDisplayStyle(DisplayStyle displayStyle) {
        this.displayStyle = displayStyle;
    }

    public void setViewClickListener(TabClickListener listener) {
        this.clickListener = listener;
        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                report(tab);
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
                report(tab);
            }
        });
    }

    private void report(Tab tab) {
        if (clickListener != null) {
            clickListener.onTabClick(tab.getPosition());
        }
    }
}
