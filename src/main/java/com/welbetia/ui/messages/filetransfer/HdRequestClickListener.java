/*
 * Shows a yes/no prompt about HD images on the first request, then hands the message to the
 * helper's listener. The prompt appears only when the store is not offline and the
 * "hd_request_nag_prompt" preference is unset. The dialog is kept in the helper so that the two
 * button listeners can dismiss it.
 */
package com.welbetia.ui.messages.filetransfer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.model.Message2;

/**
 * A {@link View.OnClickListener} that shows the HD image prompt once, if
 * needed, and then passes the message to {@link RequestHdHelper#listener}.
 */
public final class HdRequestClickListener implements View.OnClickListener {
    final RequestHdHelper helper;
    final boolean nagEnabled;
    final boolean nagAcdOn;
    final boolean requestAllowed;
    final Message2 message;

    public HdRequestClickListener(final RequestHdHelper requestHdHelper, final Message2 message) {
        this.helper = requestHdHelper;
        // These flags are fixed here, so in practice only the offline state and the stored
        // preference decide whether the prompt appears.
        nagEnabled = true;
        requestAllowed = true;
        this.nagAcdOn = false;
        this.message = message;
    }

    @Override
    public final void onClick(final View v) {
        boolean nagEnabled = this.nagEnabled;
        boolean nagAcdOn = this.nagAcdOn;
        boolean requestAllowed = this.requestAllowed;

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(helper.context);
        final boolean hdPromptShown = sp.getBoolean("hd_request_nag_prompt", false);

        boolean offline = helper.conversations.isOffline();

        // Show the prompt only if it has not been shown before
        if (!offline && nagEnabled && !hdPromptShown && !nagAcdOn && requestAllowed) {
            // The flag is saved before the dialog opens, so the prompt counts as shown whether the
            // user answers yes or no.
            SharedPreferences.Editor editor = Alaska.getPreferences().edit();
            editor.putBoolean("hd_request_nag_prompt", true);
            editor.apply();

            // Build the HD image prompt
            AlertDialog.Builder builder = new AlertDialog.Builder(helper.context, R.style.BBMAppTheme_dialog);
            builder.setTitle(helper.context.getResources().getString(R.string.hdimage_prompt_title));
            builder.setMessage(helper.context.getResources().getString(R.string.hdimage_prompt_message));
            builder.setPositiveButton(helper.context.getResources().getString(R.string.yes), new HdNagPositiveListener(helper));
            builder.setNegativeButton(helper.context.getResources().getString(R.string.no), new HdNagNegativeListener(helper));

            // The dialog must be stored on the helper before it is shown, because both button
            // listeners dismiss helper.dialog.
            helper.dialog = builder.create();
            // A tap outside the dialog does not close it, so the user has to pick one of the
            // buttons.
            helper.dialog.setCanceledOnTouchOutside(false);
            helper.dialog.show();
        }

        // This runs whether or not the prompt was shown, because showing the dialog does not
        // block, so the request goes ahead without waiting for an answer.
        helper.listener.onApprove(message);
    }
}
