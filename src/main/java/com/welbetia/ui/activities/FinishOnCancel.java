/*
 * Cancel listener used by showRegisterDialog: when the dialog is cancelled, the held activity
 * finishes.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;

final class FinishOnCancel implements DialogInterface.OnCancelListener {
    private final OpenInBbmActivity activity;

    public FinishOnCancel(OpenInBbmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
