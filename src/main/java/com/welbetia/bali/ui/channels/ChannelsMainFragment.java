/*
 * Hosts the channels screen: a three-page ViewPager of featured channels, the user's channels and
 * channel notifications, with a tab strip bound to it. Once the view exists, the pager gets a
 * ChannelsPagerAdapter built on the child fragment manager. The tab strip is then wired to the
 * pager and to this fragment as its click listener, and the starting page is read from the
 * activity's intent. Each page index passes through the adapter's toPosition before it is mapped
 * to a page, so every lookup agrees on which index means which tab. After onDetach drops the views
 * and adapter, setCurrentPage and onTabClick do nothing.
 */
package com.welbetia.bali.ui.channels;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.R;
import com.welbetia.bali.ui.main.BbmTablayout;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.main.base.MonitoredFragment;
import com.welbetia.bali.ui.main.drawer.ReversiblePagerAdapter;
import com.welbetia.ui.fragments.ChannelNotificationsFragment;
import com.welbetia.ui.fragments.FeaturedChannelsFragment;
import com.welbetia.ui.fragments.MyChannelsFragment;
import com.welbetia.util.UiUtils;

import java.util.List;

public final class ChannelsMainFragment extends Fragment implements BbmTablayout.TabClickListener {
    BbmTablayout tabStrip;
    ViewPager viewPager;

    /**
     * Set in onViewCreated and cleared in onDetach; null means there is no live pager.
     */
    ChannelsPagerAdapter pagerAdapter;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ((BaliWatchedActivity) getActivity()).getComponent3().inject(this);
        return layoutInflater.inflate(R.layout.fragment_channels_main, viewGroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        viewPager = (ViewPager) view.findViewById(R.id.channels_main_viewpager);
        tabStrip = (BbmTablayout) view.findViewById(R.id.channel_main_tabstrip);
        UiUtils.styleTabLayout(this.tabStrip);

        pagerAdapter = new ChannelsMainFragment.ChannelsPagerAdapter(this.getChildFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        Intent intent = this.getActivity().getIntent();
        // With no intent, no extras or no such key the page is 0; an extra of 2 is passed on as
        // setCurrentPage(2).
        int page = intent == null || null == intent.getExtras() ? 0 : intent.getExtras().getInt("Open Channel with selected page", 0);


        // The adapter is already on the pager when the tabs are attached, and the page is selected
        // only after the tabs and listener are in place.
        tabStrip.setupWithViewPager(viewPager);
        tabStrip.setViewClickListener(this);
        this.setCurrentPage(page);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Clearing the child views and then nulling the fields makes the null checks in
        // setCurrentPage and onTabClick turn later calls into no-ops.
        tabStrip.removeAllViews();
        viewPager.removeAllViews();

        tabStrip = null;
        viewPager = null;

        pagerAdapter = null;
    }

    public final void setCurrentPage(int page) {
        // Negative pages and calls after onDetach are ignored; otherwise the page is converted by
        // toPosition and shown without a scroll animation (false).
        if (viewPager != null && pagerAdapter != null && page >= 0) {
            viewPager.setCurrentItem(pagerAdapter.toPosition(page), false);
        }
    }

    // Refreshes the fragments that belong to the tapped tab.
    @Override
    public final void onTabClick(int page) {
        if (viewPager != null && pagerAdapter != null) {
            FragmentManager fm = this.getChildFragmentManager();
            if (fm != null) {
                List<Fragment> fragments = fm.getFragments();

                if (fragments != null) {
                    Class<? extends MonitoredFragment> clazz;

                    // The adapter position picks the class to refresh: 0 featured, 1 my channels,
                    // 2 notifications. Any other value falls back to MonitoredFragment, so every
                    // monitored child gets refreshed.
                    switch (pagerAdapter.toPosition(page)) {
                        case 0:
                            clazz = FeaturedChannelsFragment.class;
                            break;
                        case 1:
                            clazz = MyChannelsFragment.class;
                            break;
                        case 2:
                            clazz = ChannelNotificationsFragment.class;
                            break;
                        default:
                            clazz = MonitoredFragment.class;
                            break;
                    }

                    // Every child fragment that is an instance of the chosen class is refreshed;
                    // null entries fail isInstance and are skipped.
                    int i = 0;
                    for (int size = fragments.size(); i < size; ++i) {
                        Fragment fragment = fragments.get(i);
                        if (clazz.isInstance(fragment)) {
                            final MonitoredFragment monitoredFragment = (MonitoredFragment) fragment;
                            monitoredFragment.refreshData();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each method runs its position through toPosition and then uses the same 0/1/2 mapping, so
     * pages, icons, tab views and titles must be kept in step when a page is added or reordered.
     */
    public final class ChannelsPagerAdapter extends ReversiblePagerAdapter {
        @Override
        public final int getCount() {
            return pageCount;
        }

        @Override
        public final Fragment getItem(int position) {
            MonitoredFragment fragment = null;
            // Positions 0 to 3 are mapped through toPosition, and unmatched results become a
            // featured-channels page; any position outside that range returns null.
            if (position >= 0 && position <= 3) {
                switch (toPosition(position)) {
                    case 0:
                        fragment = new FeaturedChannelsFragment();
                        break;
                    case 1:
                        fragment = new MyChannelsFragment();
                        break;
                    case 2:
                        fragment = new ChannelNotificationsFragment();
                        break;
                    default:
                        fragment = new FeaturedChannelsFragment();
                }
            }
            return fragment;
        }

        @Override
        public final int getPageId(int position) {
            int resId;
            switch (toPosition(position)) {
                case 0:
                    resId = R.drawable.channel_main_tab_selector_discover;
                    break;
                case 1:
                    resId = R.drawable.channel_main_tab_selector_mychannel;
                    break;
                case 2:
                    resId = R.drawable.channel_main_tab_selector_notifications;
                    break;
                default:
                    resId = R.drawable.channel_main_tab_selector_discover;
            }
            return resId;
        }

        @Override
        public final View getPageView(int position) {
            // The fragment must be attached here, since getContext supplies the inflater.
            LayoutInflater inflater = (LayoutInflater) ChannelsMainFragment.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            switch (toPosition(position)) {
                case 0:
                    // The tab view is inflated with no parent, so the layout root's layout params
                    // are not applied here.
                    view = inflater.inflate(R.layout.channel_discover_tab_badge_view, null);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.channel_mychannel_tab_badge_view, null);
                    break;
                case 2:
                    view = inflater.inflate(R.layout.channel_notifications_tab_badge_view, null);
                    break;
                default:
                    view = inflater.inflate(R.layout.channel_discover_tab_badge_view, null);

            }
            return view;
        }

        @Override
        public final int getPageType(int position) {
            int typeRes;
            switch (toPosition(position)) {
                case 0:
                    typeRes = R.string.nav_channels_tab_discover;
                    break;
                case 1:
                    typeRes = R.string.nav_channels_tab_my_channels;
                    break;
                case 2:
                    typeRes = R.string.nav_channels_tab_notifications;
                    break;
                default:
                    // Unmatched positions give -1 rather than a string resource id.
                    typeRes = -1;
            }
            return typeRes;
        }

        public ChannelsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            // The page count is fixed at three, matching the three cases in each mapping above.
            this.pageCount = 3;
        }

        private final int pageCount;
    }
}
