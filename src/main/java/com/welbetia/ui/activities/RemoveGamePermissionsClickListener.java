/*
 * Handles the positive button of the remove-game-permissions dialog built in
 * SettingsGeneralActivity. It logs the tap, dismisses the dialog and sends a
 * RemoveGamePermissionsRequest to the main model, with nothing shown afterwards.
 */
package com.welbetia.ui.activities;

import android.content.DialogInterface;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.model.ChannelConstants;

final class RemoveGamePermissionsClickListener implements DialogInterface.OnClickListener {
    private final SettingsGeneralActivity activity;

    RemoveGamePermissionsClickListener(final SettingsGeneralActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppLogger.logGestureEvent(
                "Game permissions dialog's remove button clicked: onRemoveGamePermissionsClicked"
                , SettingsGeneralActivity.class);
        dialog.dismiss();
        Alaska.getMainModel().send(new ChannelConstants.ChannelKind.RemoveGamePermissionsRequest());
    }
}
