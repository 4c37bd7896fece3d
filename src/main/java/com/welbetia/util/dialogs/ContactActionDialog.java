/*
 * Builds a block confirmation dialog for one chat member. The callback runs only when the user
 * presses the block button, while cancel just dismisses the dialog.
 */
package com.welbetia.util.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zennonix.app.R;

/**
 * Asks whether to block the person of a chat (known by phone number and PIN); the callback hears
 * the confirmation with the person's name and row id.
 */
public class ContactActionDialog {

    public interface Callback {
        void onConfirmed(String name, long id);
    }

    private final Activity activity;
    private final String phone;
    private final String pin;
    private final long rowId;
    private final Callback callback;

    public ContactActionDialog(Activity activity, String phone, String pin, long rowId, Callback callback) {
        this.activity = activity;
        this.phone = phone;
        this.pin = pin;
        this.rowId = rowId;
        this.callback = callback;
    }

    public void show() {
        // The name passed to the callback is the PIN when one is set, and otherwise the phone
        // number. A null or empty PIN therefore yields the phone.
        final String name = pin == null || pin.isEmpty() ? phone : pin;
        // The message always shows the phone number, whichever value became the name.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.block_contact_title)
                .setMessage(phone)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.button_block, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name and row id were fixed when show built the dialog.
                        callback.onConfirmed(name, rowId);
                    }
                })
                .show();
    }
}
