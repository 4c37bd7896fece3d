/*
 * Connects the drawer to the toolbar's toggle, with drawer_open and drawer_close as the toggle's
 * description strings. On open, it starts the adapter's drawer work, sends a BBM::BurgerMenu event
 * with the current tab name, and hides the slide menu. On close, it calls stopMonitors on the
 * adapter.
 */
package com.welbetia.ui.activities;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welbetia.analytics.BBMEvent;
import com.welbetia.bali.ui.main.drawer.DrawerListAdapter;
import com.zennonix.app.R;

import java.util.HashMap;

class MainDrawerToggle extends android.support.v7.app.ActionBarDrawerToggle {
    final MainActivity activity;
    
    MainDrawerToggle(final MainActivity activity, final Activity hostActivity, final DrawerLayout drawerLayout, final Toolbar toolbar) {
        super(hostActivity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        this.activity = activity;
    }
    
    @Override
    public void onDrawerClosed(final View view) {
        // The instanceof test is also false for a null adapter, so a missing adapter or one of
        // another type is skipped.
        if (this.activity.mDrawerList != null && this.activity.mDrawerList.getAdapter() instanceof DrawerListAdapter) {
            ((DrawerListAdapter)this.activity.mDrawerList.getAdapter()).stopMonitors();
        }
        // The superclass call runs after the adapter's monitors are stopped, so the toggle's own
        // state handling still happens on every close.
        super.onDrawerClosed(view);
    }
    
    @Override
    public final void onDrawerOpened(final View view) {
        if (this.activity.mDrawerList != null && this.activity.mDrawerList.getAdapter() instanceof DrawerListAdapter) {
            ((DrawerListAdapter)this.activity.mDrawerList.getAdapter()).onDrawerOpened();
        }
        final HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("screen_name", this.activity.mMainFragment.getCurrentTabName());
        final BBMEvent.Builder builder = new BBMEvent.Builder();
        builder.eventName = "BBM::BurgerMenu";
        builder.properties = properties;
        builder.sendToPlenty = true;
        this.activity.mAdsHelper.track(builder.build());
        // Hides the slide menu on every open, before the superclass updates the toggle.
        MainActivity.setSlideMenuVisible(this.activity, false);
        super.onDrawerOpened(view);
    }
}
