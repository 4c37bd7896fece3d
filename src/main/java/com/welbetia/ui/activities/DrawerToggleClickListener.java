/*
 * Toggles the left drawer on a click by posting a DrawerToggleRunnable to the drawer layout, so
 * the toggle runs later from the view's queue and not inside the click.
 */
package com.welbetia.ui.activities;

import android.view.View;

final class DrawerToggleClickListener implements View.OnClickListener {
    final MainActivity activity;
    
    DrawerToggleClickListener(final MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        if (this.activity.mDrawerLayout != null) {
            this.activity.mDrawerLayout.post(new DrawerToggleRunnable(this));
        }
    }
}
