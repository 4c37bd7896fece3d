package com.welbetia.calendar.dialog;

import android.content.DialogInterface;

/**
 * Cancel of the end-chat question of a group chat: the chat stays as it is.
 */
public final class ClearChatCancelListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
