/*
 * Turns on adding a contact on NFC tap while this screen is in the foreground and puts back the
 * user's own setting when it leaves. onResume saves the stored "add_contact_on_tap" value in
 * addContactOnTap before forcing it to true, and onPause writes the saved value back, so the two
 * must stay paired. If the device has no NFC adapter or NFC is off, a dialog offers to open the
 * NFC settings or close the screen.
 */
package com.welbetia.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.bali.ui.main.base.BaliWatchedActivity;
import com.welbetia.ui.ActivityPlugin;
import com.welbetia.ui.dialogs.InfoDialog;
import com.welbetia.ui.voice.VoicePlugin;

/**
 * Tap to invite activity. Tap to add contact on NFC tap.
 */
public class TapToInviteActivity extends BaliWatchedActivity {

    /**
     * Holds the user's setting from the last onResume until onPause puts it back; true is also the
     * default when nothing is stored.
     */
    private boolean addContactOnTap = true;

    public TapToInviteActivity() {
        // Listeners are registered in the constructor, so they are in place before any lifecycle
        // callback runs.
        addLifecycleListener(new ActivityPlugin());
        addLifecycleListener(new VoicePlugin());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tap_to_invite);

        setToolbarTitle((Toolbar) findViewById(R.id.main_toolbar), getResources().getString(R.string.tapToInvite));
    }

    @Override
    protected void onResume() {
        // Must be read before the forced write below, or the saved value would always be true.
        addContactOnTap = Alaska.getPreferences().getBoolean("add_contact_on_tap", true);

        // Enable Tap to Invite even if the user disabled it previously.
        Alaska.getPreferences().edit().putBoolean("add_contact_on_tap", true).apply();

        // Display dialog that will either go to enable NFC settings or go back if not enabled
        NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        // A null adapter means the device has no NFC hardware, and the same dialog is shown as
        // when NFC is switched off. The check runs on every resume, so coming back from the NFC
        // settings with NFC still off shows the dialog again.
        if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
            final InfoDialog infoDialog = InfoDialog.newInstance(true);
            final InfoDialog configuredDialog = infoDialog
                    .setTitleRes(R.string.activity_tap_to_invite_dialog_title)
                    .setFirstInfoTextRes(R.string.activity_tap_to_invite_dialog_info)
                    .setNegativeTextRes(R.string.activity_tap_to_invite_dialog_no)
                    .setPositiveTextRes(R.string.activity_tap_to_invite_dialog_yes);
            configuredDialog.onNegativeButtonClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLogger.logGestureEvent("NFC State dialog LeftButton Clicked", TapToInviteActivity.class);
                    dialog.dismiss();

                    finish();
                }
            };
            // Right button (positive) goes to NFC Settings
            configuredDialog.onPositiveButtonClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLogger.logGestureEvent("NFC State dialog RigthButton Clicked", TapToInviteActivity.class);
                    dialog.dismiss();

                    try {
                        // If no settings screen handles this action, the error is only logged and
                        // the dialog is already dismissed.
                        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                    } catch (ActivityNotFoundException e) {
                        AppLogger.logError(e);
                    }
                }
            };
            infoDialog.showDialog(this);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Put the saved setting back when the activity is closed
        Alaska.getPreferences().edit().putBoolean("add_contact_on_tap", addContactOnTap).apply();

        super.onPause();
    }
}
