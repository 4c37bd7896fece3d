package com.welbetia.ui.dialogs;

import android.content.DialogInterface;

/**
 * The Save button of a system message dialog: the message is kept (only Delete removes it), so
 * the dialog just closes.
 */
public final class DialogSaveListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
