/*
 * Click handler for the quick-share location button: it logs the gesture, then passes control to
 * the conversation activity's location-permission-granted handler.
 */
package com.welbetia.ui.activities;

import android.view.View;

import com.zennonix.app.AppLogger;

final class AttachLocationClickListener implements View.OnClickListener {
    final PrivateConversationActivity activity;

    AttachLocationClickListener(PrivateConversationActivity privateConversationActivity) {
        activity = privateConversationActivity;
    }

    @Override
    public final void onClick(View view) {
        AppLogger.logGestureEvent("quickshare attach location clicked", PrivateConversationActivity.class);
        // No permission check happens in this listener; it goes straight to the granted path.
        activity.onLocationPermissionGranted();
    }
}
