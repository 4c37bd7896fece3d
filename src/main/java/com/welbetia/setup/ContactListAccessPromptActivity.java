package com.welbetia.setup;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;

/**
 * Setup step that asks whether the app may read the phone's contact list. Allow asks for the contacts
 * permission (request 15, which SetupBaseActivity records); Not now records that the prompt was
 * shown and that contacts may not be uploaded. Either way setup then moves on.
 */
public class ContactListAccessPromptActivity extends SetupBaseActivity {

    /**
     * The prompt itself, also shown over the loading screen while setup names this step.
     */
    public static Dialog createPromptDialog(final Activity activity,
                                            DialogInterface.OnDismissListener onDismiss,
                                            DialogInterface.OnCancelListener onCancel) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.contact_access_prompt_title)
                .setMessage(R.string.contact_access_prompt_message)
                .setPositiveButton(R.string.contact_access_prompt_allow, null)
                .setNegativeButton(R.string.contact_access_prompt_not_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Alaska.getPreferences().edit()
                                .putBoolean("has_shown_contact_upload", true)
                                .putBoolean("icerberg_upload_allowed", false)
                                .apply();
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(onCancel)
                .create();
        dialog.setOnDismissListener(onDismiss);
        // Allow asks for the permission and leaves the prompt open: onPermissionsChecked closes it
        // once the permission is answered.
        dialog.create();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 15);
            }
        });
        return dialog;
    }

    private Dialog promptDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        promptDialog = createPromptDialog(this, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The prompt was answered (Not now, or the permission asked by Allow): the step
                // is recorded, so setup names the next one.
                if (Alaska.getSettings().isContactAccessPromptDone()) {
                    replaceWithNextActivity();
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishWithCancel();
            }
        });
        promptDialog.show();
    }

    @Override
    protected void onPermissionsChecked() {
        // Closing the prompt moves on (its dismiss listener).
        promptDialog.dismiss();
    }
}
