package com.welbetia.ui.messages;

import android.app.Activity;

import com.welbetia.messages.viewholders.LogHolder;
import com.welbetia.model.DataStore;

/**
 * The line a chat shows for an invitation to become a contact.
 */
public final class ContactInviteRequestHolder extends ClassicBubbleHolder {
    public ContactInviteRequestHolder(Activity activity, DataStore dataStore) {
        super(new LogHolder(activity, dataStore));
    }
}
