package com.welbetia.bali.ui.channels;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;

/**
 * The channels screen: the discover, my channels and notifications pages (ChannelsMainFragment).
 * The page to open comes with the intent ("Open Channel with selected page").
 */
public final class ChannelsMainActivity extends BaliWatchedActivity {
    private static final String FRAGMENT_TAG = "channels_main";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.channels_main_container, new ChannelsMainFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * Shows the page with this number (0 discover, 1 my channels, 2 notifications).
     */
    public void selectTab(int page) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof ChannelsMainFragment) {
            ((ChannelsMainFragment) fragment).setCurrentPage(page);
        }
    }
}
