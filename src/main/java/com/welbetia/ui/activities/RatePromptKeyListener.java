package com.welbetia.ui.activities;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class RatePromptKeyListener implements DialogInterface.OnKeyListener {
    final long contactId;
    final MainActivity activity;
    
    RatePromptKeyListener(final MainActivity activity, final long contactId) {
        this.activity = activity;
        this.contactId = contactId;
    }
    
    /**
     * Back opens the chat for contactId, as list position 2 does, and consumes the event. Other
     * keys return false and go through default handling.
     */
    @Override
    public final boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent keyEvent) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true;
            this.activity.updateRatePrompt(true, this.contactId);
            dialogInterface.dismiss();
        }
        return handled;
    }
}
