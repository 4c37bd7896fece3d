/*
 * Handles the dialog button that turns off the ongoing-notification explanation. It saves
 * show_ongoing_notification_explanation as false in the default shared preferences, then dismisses
 * and clears the held dialog.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zennonix.app.UiLogger;

final class OngoingNotificationExplanationListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    
    OngoingNotificationExplanationListener(final MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        UiLogger.logDebugWithClass("handleShowOngoingNotificationExplanation Dialog Left Button Clicked", MainActivity.class);
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext()).edit();
        editor.putBoolean("show_ongoing_notification_explanation", false);
        // apply writes in the background, so the click returns without waiting for the disk.
        editor.apply();
        if (this.activity.mOngoingNotificationDialog.isPresent()) {
            // dismissAllowingStateLoss lets the dismiss proceed even after the activity's state
            // has been saved.
            this.activity.mOngoingNotificationDialog.get().dismissAllowingStateLoss();
            this.activity.mOngoingNotificationDialog = com.google.common.base.Optional.absent();
        }
    }
}
