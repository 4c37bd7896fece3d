/*
 * Dialog handler holding a message text; only when the positive button is pressed does it send the
 * first 2000 characters through the activity's sendTextMessage helper, and other buttons do
 * nothing.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;

final class SendTextDialogListener implements DialogInterface.OnClickListener {
    final PrivateConversationActivity activity;
    final String text;

    SendTextDialogListener(PrivateConversationActivity privateConversationActivity, String text) {
        activity = privateConversationActivity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            PrivateConversationActivity.sendTextMessage(this.activity, this.text.substring(0, 2000));
        }
    }
}
