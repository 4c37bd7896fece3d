package com.welbetia.ui;

import android.view.View;

/**
 * Obtain the activity of the holder and navigate back from it.
 */
public final class NavigationBackListener implements View.OnClickListener {
    final NavigationHolder holder;

    public NavigationBackListener(final NavigationHolder holder) {
        this.holder = holder;
    }

    /** Navigate back one activity */
    @Override
    public final void onClick(final View pressed) {
        // Same as pressing the system back key on the holder's activity. The holder and its
        // activity must not be null.
        holder.activity.onBackPressed();
    }
}
