/*
 * Holds two ChatsFragment pages, all chats and group chats, in a ViewPager linked to a TabLayout,
 * plus a floating button whose icon and action follow the current page. Each page's scroll
 * listener slides the tab bar up out of view or back in, with the tabsHidden and animating flags
 * skipping repeated slides in one direction. Hiding raises the app bar elevation and showing drops
 * it to zero; the animation listeners use the app bar fetched in onResume. Page selections,
 * resumes and visibility changes report the current tab to the injected analytics tracker.
 */
package com.welbetia.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.zennonix.app.R;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.TopNavEvents;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.main.base.MonitoredFragment;
import com.welbetia.ui.activities.StartGroupChatActivity;
import com.welbetia.ui.adapters.ChatFilterPagerAdapter;
import com.welbetia.util.ContactNavigator;

import id.delta.ui.primary.PrimaryFloatingActionButton;
import id.delta.utils.color.Warna;
import id.delta.utils.main.Main;
import id.delta.utils.pref.Prefs;
import id.delta.utils.text.Texts;

/**
 * Tabs for the chats and the group chats.
 */
public class ChatTabsFragment extends MonitoredFragment {

    /**
     * Injected analytics tracker; it stays null if injection never sets it, which updateTabMode
     * checks.
     */
    AnalyticsTracker tabController;

    TabLayout tabLayout;
    ViewPager viewPager;
    PrimaryFloatingActionButton fab;
    View appBar;

    /**
     * Records the direction last requested by a scroll handler; with animating it decides whether
     * the next scroll event starts a slide.
     */
    boolean tabsHidden;
    /**
     * Set by both scroll handlers and cleared only when a page change brings hidden tabs back.
     */
    boolean animating = false;
    ChatFilterPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host activity must be a BaliWatchedActivity; its component injects this fragment's
        // fields before the view is created.
        super.onCreate(savedInstanceState);
        ((BaliWatchedActivity) getActivity()).getComponent3().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(Main.setFragmentChatTab(), container, false);

        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // the mod's text colours, which its light and dark backgrounds are made for; on coloured
        // tabs the bottom bar's white titles (NavigationText)
        if (Prefs.getBoolean("delta_tabcolor_key", false)) tabLayout.setTabTextColors(Warna.warnaWhite50, Warna.warnaTextPutih);
        else tabLayout.setTabTextColors(Texts.setSecondTextColor(), Texts.setPrimerTextColor());
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // true builds the all-chats page and false the groups page; adding them in this order
        // makes index 0 the chats page, which the fab and the analytics checks rely on.
        ChatsFragment tabAll = createTab(true);
        ChatsFragment tabGroup = createTab(false);
        pagerAdapter = new ChatFilterPagerAdapter(getChildFragmentManager());

        pagerAdapter.addItem(new ChatFilterPagerAdapter.ChatFilterItem(getString(R.string.tab_messages), tabAll));
        pagerAdapter.addItem(new ChatFilterPagerAdapter.ChatFilterItem(getString(R.string.tab_groups), tabGroup));

        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                //change fab src
                if (pos == 0) {
                    fab.setFloatingActionButtonDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_new_chat));
                } else {
                    fab.setFloatingActionButtonDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_new_group));
                }

                // collapse the system messages group
                android.support.v4.app.Fragment f = pagerAdapter.getItem(pos);
                // The system messages list is collapsed only when it is shown, has data and has
                // more than one child view.
                if (f != null && f instanceof ChatsFragment) {
                    ChatsFragment chatsFragment = (ChatsFragment) f;
                    if (chatsFragment.systemMessageLayout != null && chatsFragment.systemMessageLayout.getVisibility() == View.VISIBLE) {
                        if (!chatsFragment.systemMessageAdapter.isEmpty() && chatsFragment.systemMessageList.getChildCount() > 1) {
                            chatsFragment.systemMessageList.collapseGroup(0);
                        }
                    }
                }

                // Any page change brings hidden tabs back, and clearing animating lets the next
                // scroll-up hide them again.
                if (tabLayout.getVisibility() != View.VISIBLE) {
                    animateTabsIn();
                    animating = false;
                }
                updateTabMode();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabLayout.setupWithViewPager(viewPager);

        fab = (PrimaryFloatingActionButton) view.findViewById(R.id.floating_action_button);

        // Page 0 starts a new one-to-one chat; any other page opens group chat creation.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getContext() != null) {
                    if (viewPager.getCurrentItem() == 0) {
                        ContactNavigator.startNewChat(getContext());
                    } else {
                        startActivity(new Intent(getContext(), StartGroupChatActivity.class));
                    }
                }
            }
        });

        return view;
    }


    private ChatsFragment createTab(boolean isMessages) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(".extra.isMessages", isMessages);
        ChatsFragment tab = new ChatsFragment();
        tab.setArguments(bundle);
        tab.scrollListener = new ChatsFragment.ScrollListener() {
            @Override
            public void onScrolledUp() {
                // Skipped only when both flags are set. Example: after one hide sets tabsHidden
                // and animating, further scroll-ups do nothing until a scroll-down clears
                // tabsHidden or a page change clears animating.
                if (!animating || tabsHidden != true) {
                    TranslateAnimation slide = new TranslateAnimation(0, 0, 0, -tabLayout.getHeight());
                    slide.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Tabs and fab are hidden as the slide starts; the app bar gets the
                            // toolbar elevation once the slide ends.
                            tabLayout.setVisibility(View.GONE);
                            fab.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ViewCompat.setElevation(appBar, getResources().getDimension(R.dimen.toolbar_elevation));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // Hiding takes 200 ms with acceleration; animateTabsIn uses the same length
                    // with deceleration.
                    slide.setDuration(200);
                    slide.setInterpolator(new AccelerateInterpolator(2));
                    tabLayout.startAnimation(slide);

                    tabsHidden = true;
                    animating = true;
                }
            }

            @Override
            public void onScrolledDown() {
                // Mirrors the hide guard: skipped when tabsHidden is false and animating is set.
                // The slide runs only if the tabs are GONE, but the flags are updated either way.
                if (!animating || tabsHidden != false) {
                    if (tabLayout.getVisibility() == View.GONE) {
                        animateTabsIn();
                    }

                    tabsHidden = false;
                    animating = true;
                }
            }
        };
        return tab;
    }


    @Override
    public void onResume() {
        super.onResume();
        updateTabMode();
        resetToolbar(Main.setTitleChat());
        // Fetched on each resume and used by both slide animations to change the elevation.
        appBar = getActivity().findViewById(R.id.main_appbar);
        ViewCompat.setElevation(appBar, 0f);
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // Becoming visible reports the current tab, the same way onResume does.
        if (isVisible) {
            updateTabMode();
        }
    }

    /**
     * Page 0 reports the all-chats event and any other page the group event; nothing is reported
     * without a tracker.
     */
    final void updateTabMode() {
        if (tabController != null) {
            if (viewPager.getCurrentItem() == 0) {
                tabController.track(TopNavEvents.CHATS_ALL_TAB);
            } else {
                tabController.track(TopNavEvents.CHATS_GROUP_TAB);
            }
        }
    }

    /**
     * Monitored fragment callback
     */
    @Override
    public final void enableMonitors() {
    }

    /**
     * Monitored fragment callback
     */
    @Override
    public final void disableMonitors() {

    }

    /**
     * Monitored fragment refresh data callback
     */
    @Override
    public final void refreshData() {
        // Before the view is built there are no pages to refresh.
        if (viewPager == null || pagerAdapter == null) {
            return;
        }

        // Passes the refresh on to each page that is itself a MonitoredFragment.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            if (pagerAdapter.getItem(i) instanceof MonitoredFragment) {
                ((MonitoredFragment) pagerAdapter.getItem(i)).refreshData();
            }
        }

    }

    /**
     * Slides the tab bar down from one bar height above its place. As the slide starts it sets the
     * app bar elevation to zero and shows the tabs, and the fab takes the visibility from
     * Main.setFabVisibility().
     */
    final void animateTabsIn() {
        TranslateAnimation slide = new TranslateAnimation(0, 0, -tabLayout.getHeight(), 0);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ViewCompat.setElevation(appBar, 0);
                tabLayout.setVisibility(View.VISIBLE);
                fab.setVisibility(Main.setFabVisibility());
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        slide.setDuration(200);
        slide.setInterpolator(new DecelerateInterpolator(2));
        tabLayout.startAnimation(slide);
    }
}
