/*
 * First-launch screen after an upgrade. Continue stores whats_new_version as 7. A logged-in user
 * then goes to the next activity, while a logged-out user is asked through a first dialog whether
 * to allow contact upload. OK on that dialog stores true and moves on; Skip opens a second,
 * double-check dialog. That dialog either returns to the first one or stores false and moves on.
 * Cancelling either dialog marks the screen skipped and finishes it. Every resume stores
 * whats_new_version as 0, so the stored value stays 7 only from a Continue tap until the next
 * resume.
 */
package com.welbetia.setup;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.contacts2.ContactMatches;
import com.welbetia.util.LinkifyUtils;

public final class WhatsNewActivity extends SetupBaseActivity {

    private AlertDialog firstDialog;
    private AlertDialog secondDialog;
    /**
     * Set only by the cancel listener, and read by onPause so a dialog is not dismissed while the
     * activity is already finishing.
     */
    private boolean skipped = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup2_whats_new);

        TextView title = (TextView) findViewById(R.id.first_launch_after_upgrade_title);
        TextView subtitle = (TextView) findViewById(R.id.first_launch_after_upgrade_subtitle);
        Button continueButton = (Button) findViewById(R.id.first_launch_after_upgrade_continue_button);
        TextView privacyTerms = (TextView) findViewById(R.id.first_launch_after_upgrade_privacy_terms);

        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        subtitle.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

        privacyTerms.setText(Html.fromHtml(getString(R.string.first_launch_after_upgrade_privacy_terms)));
        privacyTerms.setLinksClickable(true);
        privacyTerms.setMovementMethod(LinkMovementMethod.getInstance());
        LinkifyUtils.linkify(privacyTerms);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Alaska.getPreferences().edit().putInt("whats_new_version", 7).commit();
                if (Alaska.getSettings().isLoggedIn()){
                    startNextActivity();
                } else {
                    firstDialog.show();
                }
            }
        });

        // Never registered on a dialog. The click listeners call it directly, so only their chosen
        // branches move on to the next activity.
        final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                replaceWithNextActivity();
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                skipped = true;
                finish();
            }
        };

        // Both dialogs share cancelListener, so Back on either one finishes the activity.
        final AlertDialog.Builder firstDialogBuilder = new AlertDialog.Builder(this, R.style.BBMAppTheme_dialog)
                .setTitle(R.string.find_friend_allow_upload_dialog_title)
                .setMessage(R.string.find_friend_allow_upload_text)
                .setOnCancelListener(cancelListener);
        final AlertDialog.Builder secondDialogBuilder = new AlertDialog.Builder(this, R.style.BBMAppTheme_dialog)
                .setTitle(R.string.find_friend_allow_upload_dialog_double_check_title)
                .setMessage(R.string.find_friend_allow_upload_dialog_double_check_text)
                .setOnCancelListener(cancelListener);

        final AlertDialog firstDialogLocal = firstDialogBuilder.create();
        // This local variable shadows the field, which is assigned from it at the end of onCreate.
        final AlertDialog secondDialog = secondDialogBuilder.create();
        // With outside taps disabled, Back is the only way to cancel a dialog without pressing a
        // button.
        firstDialogLocal.setCanceledOnTouchOutside(false);
        secondDialog.setCanceledOnTouchOutside(false);

        final DialogInterface.OnClickListener firstClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Allow iceberg upload
                    final SharedPreferences.Editor preferences = Alaska.getPreferences().edit();
                    // The key is written as it stands here; every reader must use the same
                    // spelling.
                    preferences.putBoolean("icerberg_upload_allowed", true);
                    preferences.commit();
                    ContactMatches.hasPendingContacts(Alaska.getMainModel());
                    dismissListener.onDismiss(dialog);
                } else {
                    // Skip on the first dialog leads to the double-check dialog instead of moving
                    // on.
                    secondDialog.show();
                }
            }
        };

        final DialogInterface.OnClickListener secondClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Returns to the first dialog, so the user can go back and forth between the
                    // two.
                    firstDialogLocal.show();
                } else {
                    final SharedPreferences.Editor preferences = Alaska.getPreferences().edit();
                    preferences.putBoolean("icerberg_upload_allowed", false);
                    preferences.commit();
                    dismissListener.onDismiss(dialog);
                }
            }
        };

        //Setting first dialog Buttons listeners
        firstDialogLocal.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), firstClickListener);
        firstDialogLocal.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_skip), firstClickListener);

        //Setting second dialog Buttons listeners
        secondDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), secondClickListener);
        // The labels are swapped relative to the button roles: the positive button reads cancel
        // and reopens the first dialog, while the negative button reads ok and declines the
        // upload.
        secondDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), secondClickListener);

        this.firstDialog = firstDialogLocal;
        this.secondDialog = secondDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.firstDialog != null) {
            this.firstDialog = null;
        }
        // Here secondDialog is the field, because the shadowing local exists only inside onCreate.
        if (secondDialog != null) {
            secondDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Alaska.getPreferences().edit().putInt("whats_new_version", 0).commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the first dialog on pause unless a cancel already finished the activity.
        if (!skipped && firstDialog != null) {
            firstDialog.dismiss();
        }
    }
}
