/*
 * Handles a tap on a drawer row. It finds the tapped DrawerItem, sends an analytics event named
 * after it, and then uses DrawerActionMap to choose the screen or flow to start. It reads
 * mMainFragment, mAdsHelper and mDrawerLayout from MainActivity without null checks, so these must
 * be set before the drawer can be clicked.
 */
package com.welbetia.ui.activities;

import android.view.View;
import android.widget.AdapterView;

import com.zennonix.app.Alaska;
import com.welbetia.analytics.BBMEvent;
import com.welbetia.bali.ui.channels.ChannelsMainActivity;
import com.welbetia.bali.ui.main.drawer.DrawerListAdapter.DrawerItem;
import com.welbetia.bali.ui.main.drawer.DrawerListAdapter.DrawerItemIds;
import com.welbetia.invite.InviteHelper;
import com.welbetia.invite.InvitesActivity;

import id.delta.activities.SettingsActivity;

import java.util.HashMap;

final class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;
    
    DrawerItemClickListener(final MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        if (adapterView != null && adapterView.getAdapter() != null) {
            final Object item = adapterView.getAdapter().getItem(position);
            // A missing adapter, or a row that is not a DrawerItem, is ignored and no event is
            // sent.
            if (item instanceof DrawerItem) {
                final DrawerItem drawerItem = (DrawerItem)item;
                // The avatar row is logged as "Profile" instead of its title, which gives the
                // event name BBM::BurgerMenu::Profile. Every other row uses the localized string
                // from titleRes.
                final String itemName = (drawerItem.itemType != DrawerItemIds.avatarItem) ? this.activity.getString(drawerItem.titleRes) : "Profile";
                final HashMap<String, Object> properties = new HashMap<String, Object>();
                properties.put("screen_name", this.activity.mMainFragment.getCurrentTabName());
                properties.put("event_action", "click");
                final BBMEvent.Builder builder = new BBMEvent.Builder();
                builder.eventName = String.format("BBM::BurgerMenu::%s", itemName);
                builder.properties = properties;
                builder.sendToPlenty = true;
                this.activity.mAdsHelper.track(builder.build());
                // The action number is read at itemType minus one. An unmapped id yields 0, which
                // falls to default after the event has already been tracked.
                switch (DrawerActionMap.actionIndexMap[drawerItem.itemType - 1]) {
                    case 1:
                        // Only the invites and channels cases close the drawer before starting
                        // their activity.
                        this.activity.mDrawerLayout.closeDrawers();
                        this.activity.startActivityAndClose(InvitesActivity.class);
                        return;
                    case 2:
                        this.activity.mDrawerLayout.closeDrawers();
                        this.activity.startActivityAndClose(ChannelsMainActivity.class);
                        return;
                    case 3:
                        // Settings also finishes this activity after starting the new one.
                        this.activity.startActivityAndClose(SettingsActivity.class);
                        this.activity.finish();
                        return;
                    case 4:
                        this.activity.startActivityAndClose(ViewProfileActivity.class);
                        return;
                    case 5:
                        this.activity.showInviteMenu();
                        return;
                    case 6:
                        InviteHelper.openInviteFlow(this.activity, 1000, Alaska.getMainModel().isInternalBuild());
                        return;
                    default:
                        return;
                }
            }
        }
    }
}
