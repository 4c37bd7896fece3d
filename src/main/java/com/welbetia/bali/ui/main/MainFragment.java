/*
 * Hosts the bottom navigation bar and swaps the tab screen shown in R.id.fragment_container. A tap
 * on the bar goes to selectTab, which maps the bar position to a tab through positionOrder and
 * records an analytics event for every tab except chats. It replaces the shown fragment only when
 * the class differs, and reselecting the same tab refreshes it instead. The same listener flattens
 * the app bar on the chats tab and raises it on the others. tracker and messageManager come from
 * the activity's injector in onCreate, so the host must be a BaliWatchedActivity.
 */
package com.welbetia.bali.ui.main;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.R;
import com.welbetia.analytics.AnalyticsTracker;
import com.welbetia.analytics.TopNavEvents;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.bali.ui.main.base.MonitoredFragment;
import com.welbetia.messages.validation.SafeValidator;
import com.welbetia.ui.fragments.ChatTabsFragment;
import com.welbetia.ui.fragments.ContactsFragment;
import com.welbetia.ui.fragments.MeTabFragment;
import com.welbetia.ui.fragments.ServicesFragment;
import com.welbetia.ui.fragments.UpdatesFragment;

import id.delta.utils.main.Main;

public final class MainFragment extends Fragment {

    public boolean isFirstTab;
    public boolean isSecondTab;
    public boolean isThirdTab;

    /**
     * Filled by injection in onCreate. selectTab uses it for every tab except chats, so a tab must
     * not be selected before onCreate.
     */
    public AnalyticsTracker tracker;
    public SafeValidator messageManager;

    public BottomNavigationView bottomNavigation;

    /**
     * True from the moment the chats tab is entered until the chat list has counted the visit
     * (the chat list reads and clears it).
     */
    public boolean newChatListEntry = true;

    /**
     * While true the feed keeps the toolbar where it is (the feed unlocks it when it shows).
     */
    public boolean toolbarLocked;

    /**
     * Whether the tab shown now was reached by a swipe (read and cleared by the tab); the bottom
     * bar changes tabs by taps, so it stays false here.
     */
    public boolean tabSwiped;
    /**
     * Looked up in the activity, not in this fragment's view. If the activity has no main_appbar
     * it stays null, and the tab listener then leaves elevation alone.
     */
    private AppBarLayout appBar;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The injection that follows fills tracker and messageManager. If the host activity is not
        // a BaliWatchedActivity, the cast fails.
        super.onCreate(savedInstanceState);
        ((BaliWatchedActivity) getActivity()).getComponent3().inject(this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Main.setFragmentMain(), container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // First tab is showing as default; a restored tab is kept
        if (savedInstanceState == null) {
            // Runs only on a fresh start. After a restore the fragment manager brings back the tab
            // that was shown, and replacing it here would discard that tab.
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, new ChatTabsFragment()).commit();
        }

        bottomNavigation = (BottomNavigationView) view.findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnMenuSelected(new BottomNavigationView.OnMenuSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                selectTab(position);

                if (appBar != null) {
                    // positionOrder turns the tapped position into a tab number. Tab 0 (chats)
                    // gets no app bar shadow, and every other tab gets the toolbar_elevation
                    // dimension.
                    if (bottomNavigation.positionOrder[position] == 0) {
                        ViewCompat.setElevation(appBar, 0f);
                    } else {
                        float elevation = getResources().getDimension(R.dimen.toolbar_elevation);
                        ViewCompat.setElevation(appBar, elevation);
                    }
                }
            }
        });

        // Assigned after the listener is installed. The listener reads the field when a tap
        // happens, so it sees this value.
        appBar = (AppBarLayout) getActivity().findViewById(R.id.main_appbar);
    }

    public final String getCurrentTabName() {
        String name;

        // Uses the bar's raw position, not positionOrder. Positions 0 to 4 give a name and any
        // other position gives an empty string.
        switch (bottomNavigation.getCurrentPosition()) {
            case 0: name = "chats"; break;
            case 1: name = "contacts"; break;
            case 2: name = "feeds"; break;
            case 3: name = "discovers"; break;
            case 4: name = "me"; break;
            default: name = ""; break;
        }

        return name;
    }

    public final void selectTab(final int position) {
        MonitoredFragment fragment = null;

        // Map position to tab.
        final int tab = bottomNavigation.positionOrder[position];

        // Example: if positionOrder is {0,1,2,3,4}, a tap at position 1 gives tab 1, tracks
        // CONTACTS_TAB and builds a ContactsFragment. A tab outside 0 to 4 leaves fragment null.
        switch (tab) {
            case 0:
                fragment = new ChatTabsFragment();
                newChatListEntry = true;
                break;
            case 1:
                tracker.track(TopNavEvents.CONTACTS_TAB);
                fragment = new ContactsFragment();
                break;
            case 2:
                tracker.track(TopNavEvents.FEEDS_ENTRANCE);
                fragment = new UpdatesFragment();
                break;
            case 3:
                tracker.track(TopNavEvents.DISCOVER_TAB);
                fragment = new ServicesFragment();
                break;
            case 4:
                tracker.track(TopNavEvents.ME_TAB);
                fragment = new MeTabFragment();
                break;
            default:
                break;
        }

        final Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        // Fragments are compared by canonical class name. fragment1 is non-null only when both
        // fragments exist, and the short-circuit below reaches equals only in that case.
        final String fragment1 = fragment != null
                && currentFragment != null
                ? fragment.getClass().getCanonicalName() : null;
        final String fragment2 = currentFragment != null
                ? currentFragment.getClass().getCanonicalName() : null;

        if ((fragment == null || currentFragment == null
                || (!fragment1.equals(fragment2)))
                && getActivity() != null && !getActivity().isFinishing()) {
            // commitAllowingStateLoss lets the switch go through even after state has been saved.
            // The finishing check above keeps a closing activity from being changed.
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
            // Clears the splat on the bar item at index tab for tabs 1 to 3. Chats and me keep
            // theirs.
            if (tab != 0 && tab != 4) {
                setTabSplat(tab, false);
            }
        } else if (currentFragment instanceof MonitoredFragment) {
            ((MonitoredFragment) currentFragment).refreshData();
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    public final void setCurrentTab(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            bottomNavigation.setCurrentItem(position);
        }
    }

    public final void setTabSplat(int position, boolean show) {
        // Does nothing until onViewCreated has found the bar.
        if (bottomNavigation != null) {
            bottomNavigation.getItemView(position).setSplat(show);
        }
    }

    public final void hideDiscoverTab(boolean hide) {
        // This method only hides: passing false leaves the item as it is. Item index 3 is taken as
        // the discover item.
        if (hide) {
            bottomNavigation.getItemView(3).setVisibility(View.GONE);
        }
    }

}
