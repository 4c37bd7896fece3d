package com.welbetia.ui.messages.filetransfer;

import android.content.DialogInterface;

import com.welbetia.model.DataStore;

/**
 * Dialog button listener that handles the 'yes' answer to the hd request nag
 * prompt.
 */
final class HdNagPositiveListener implements DialogInterface.OnClickListener {
    final RequestHdHelper helper;

    HdNagPositiveListener(final RequestHdHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Records the acceptance, then dismisses the dialog stored on the helper rather than the
        // one passed in.
        DataStore.setHdImagePromptAccepted(true);
        helper.dialog.dismiss();
    }
}
