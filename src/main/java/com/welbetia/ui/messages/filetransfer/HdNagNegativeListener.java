package com.welbetia.ui.messages.filetransfer;

import android.content.DialogInterface;

/**
 * Dialog button listener that handles the 'no' answer to the hd request nag
 * prompt.
 */
final class HdNagNegativeListener implements DialogInterface.OnClickListener {
    final RequestHdHelper helper;

    HdNagNegativeListener(final RequestHdHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Records nothing, so a "no" answer only closes the prompt.
        helper.dialog.dismiss();
    }
}
