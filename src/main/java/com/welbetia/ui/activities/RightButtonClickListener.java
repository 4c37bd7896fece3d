/*
 * Confirming dialog-button handler for the conversation screen: it logs the click, dismisses the
 * dialog first, then has the activity carry out the action waiting for confirmation, whichever
 * button index is passed.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;

import com.zennonix.app.AppLogger;

final class RightButtonClickListener implements DialogInterface.OnClickListener {
    final PrivateConversationActivity activity;

    RightButtonClickListener(PrivateConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppLogger.logGestureEvent("right button clicked", PrivateConversationActivity.class);
        dialog.dismiss();
        PrivateConversationActivity.confirmPendingAction(this.activity);
    }
}
