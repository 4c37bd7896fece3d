/*
 * Pairs an activity with a fixed message string resource for navigation helpers.
 */
package com.welbetia.ui;

import android.app.Activity;

import com.zennonix.app.R;

public final class NavigationHolder {
    public final Activity activity;
    public final int messageId;

    public NavigationHolder(final Activity activity) {
        this.activity = activity;
        messageId = R.string.ad_notpresent_message;
    }
}
