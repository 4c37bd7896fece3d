package com.welbetia.ui.activities;

import android.support.v4.widget.DrawerLayout;

final class DrawerToggleRunnable implements Runnable {
    final DrawerToggleClickListener parent;
    
    DrawerToggleRunnable(final DrawerToggleClickListener parent) {
        this.parent = parent;
    }
    
    /**
     * Runs later from the view queue, so both fields are checked again at that point.
     * isDrawerOpen on the left drawer decides whether closeDrawer or openDrawer is applied.
     */
    @Override
    public final void run() {
        if (this.parent.activity.mDrawerLayout != null && this.parent.activity.mLeftDrawer != null) {
            if (this.parent.activity.mDrawerLayout.isDrawerOpen(this.parent.activity.mLeftDrawer)) {
                this.parent.activity.mDrawerLayout.closeDrawer(this.parent.activity.mLeftDrawer);
            }
            else {
                this.parent.activity.mDrawerLayout.openDrawer(this.parent.activity.mLeftDrawer);
            }
        }
    }
}
