package com.welbetia.calendar.dialog;

import android.content.DialogInterface;

import com.welbetia.calendar.ContactRecord;
import com.welbetia.calendar.ContactStore;

/**
 * Confirm of the end-chat question of a group chat: the chat's messages are cleared in the groups
 * store.
 */
public final class ClearChatConfirmListener implements DialogInterface.OnClickListener {
    private final ContactStore contactStore;
    private final ContactRecord contactRecord;

    public ClearChatConfirmListener(ContactStore contactStore, ContactRecord contactRecord) {
        this.contactStore = contactStore;
        this.contactRecord = contactRecord;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        contactStore.clearGroupConversation(contactRecord.conversationUri, null);
        dialog.dismiss();
    }
}
