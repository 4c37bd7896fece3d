package com.welbetia.ui.messages;

import android.app.Activity;

import com.welbetia.messages.viewholders.LogHolder;
import com.welbetia.model.DataStore;
import com.welbetia.ui.activities.ChatActivityConfig;

/**
 * The line a multi-person chat shows for a request to invite someone into it.
 */
public final class InviteRequestHolder extends ClassicBubbleHolder {
    public InviteRequestHolder(Activity activity, DataStore dataStore, ChatActivityConfig chatActivityConfig) {
        super(new LogHolder(activity, dataStore));
    }
}
