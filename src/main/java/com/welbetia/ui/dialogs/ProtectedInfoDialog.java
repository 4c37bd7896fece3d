/*
 * Builds an alert with the protected-chat hint, the contact's name after it, and a single OK
 * button.
 */
package com.welbetia.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zennonix.app.R;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.model.Contact2;

/**
 * Tells what a protected chat with the contact is; the listener hears when it is closed.
 */
public class ProtectedInfoDialog extends AlertDialog {

    public ProtectedInfoDialog(Activity activity, DialogInterface.OnDismissListener listener, Contact2 contact) {
        super(activity);
        setTitle(R.string.policy_protected);
        setMessage(activity.getString(R.string.hint_protected_enabled_chat)
                + (contact == null ? "" : " " + MessageFormatter.rawDisplayName(contact)));
        // With no click handler, OK only closes the dialog, and that close reaches the dismiss
        // listener passed in.
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        setOnDismissListener(listener);
    }
}
