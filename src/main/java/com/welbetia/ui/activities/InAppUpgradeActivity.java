/*
 * Shows an upgrade prompt over an empty activity. onCreate copies an optional message and
 * negative-button label from the intent into static fields, which createUpgradeDialog reads when
 * it builds the dialog. The positive button opens the upgrade page in a browser. The negative
 * button records a timestamp and moves on to the next activity, while cancelling records the
 * timestamp and just finishes. dialogDone stops onResume from showing the dialog again and onPause
 * from dismissing it once the user has answered.
 */
package com.welbetia.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.setup.SetupBaseActivity;

/**
 * Prompts the user asking them if they want to upgrade the app in-app
 */
public class InAppUpgradeActivity extends SetupBaseActivity {

    private static final String KEY_MESSAGE               = "message";
    private static final String KEY_NEGATIVE_BUTTON_TEXT = "negativeButtonText";

    /**
     * These are static, so a value set by one launch is kept for later instances and for any other
     * caller of createUpgradeDialog. They are overwritten only when a new intent carries the
     * extra.
     */
    private static String       customMessage    = null;
    private static String       negativeButtonText = null;
    private boolean             dialogDone;
    private AlertDialog upgradeDialog;

    /**
     * Create {@link AlertDialog} dialog asking user to install in-app upgrade.
     *
     * @param context The context for which to create the dialog.
     * @param closeListener callback listener for any button other than the upgrade button
     * @return The newly created dialog.
     */
    public static AlertDialog createUpgradeDialog(final Context context,
                                                                         final DialogInterface.OnClickListener closeListener) {
        // One listener serves both buttons. Positive opens the upgrade page, and every other
        // button is forwarded to closeListener.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {

                    Uri uri = Uri.parse("https://messenger.example/upgrade/");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context may be something other
                    // than an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // If no browser can handle the link, the error is logged and the dialog
                        // simply closes.
                        AppLogger.logError(e,
                            "Failed to start browser for in app upgrade; context=" + context + " uri=" + uri +
                            " component=" + (intent.getComponent() != null ? intent.getComponent().getClassName() : ""));
                    }
                } else {
                    closeListener.onClick(dialog, which);
                }
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.BBMAppTheme_dialog)
                .setTitle(context.getString(R.string.inapp_upgrade_dialog_title));
        builder.setMessage(customMessage == null ? context.getString(R.string.inapp_upgrade_dialog_body_text) : customMessage);
        builder.setPositiveButton(context.getString(R.string.inapp_upgrade_dialog_update_button), clickListener)
                        .setNegativeButton(negativeButtonText == null ? context.getString(R.string.inapp_upgrade_dialog_ignore_button) : negativeButtonText, clickListener);

        final AlertDialog dialog = builder.create();
        // A touch outside the dialog does not cancel it. Back still cancels it, which runs the
        // cancel listener set in onCreate.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty view is used as content, so only the dialog is visible.
        setContentView(new View(this));
        if (getIntent().hasExtra(KEY_MESSAGE)) {
            customMessage = getIntent().getStringExtra(KEY_MESSAGE);
        }
        if (getIntent().hasExtra(KEY_NEGATIVE_BUTTON_TEXT)) {
            negativeButtonText = getIntent().getStringExtra(KEY_NEGATIVE_BUTTON_TEXT);
        }
        upgradeDialog = createUpgradeDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogDone = true;

                // commit writes the time of this answer synchronously under the last-show
                // preference key.
                Alaska.getPreferences().edit().putLong("inapp_upgrade_notification_last_show_timestamp",
                        System.currentTimeMillis()).commit();

                replaceWithNextActivity();
            }
        });

        upgradeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogDone = true;

                Alaska.getPreferences().edit().putLong("inapp_upgrade_notification_last_show_timestamp",
                        System.currentTimeMillis()).commit();
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is shown on each resume until it is answered. It is dismissed on pause so its
        // window is not left attached while the activity is paused.
        if (!dialogDone) {
            upgradeDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!dialogDone) {
            upgradeDialog.dismiss();
        }
    }
}
