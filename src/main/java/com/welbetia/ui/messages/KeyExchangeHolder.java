package com.welbetia.ui.messages;

import android.app.Activity;

import com.welbetia.messages.viewholders.LogHolder;
import com.welbetia.model.DataStore;
import com.welbetia.util.PassphraseUtil;

/**
 * The line a chat shows when the protection keys of the chat were exchanged.
 */
public final class KeyExchangeHolder extends ClassicBubbleHolder {
    public KeyExchangeHolder(Activity activity, DataStore dataStore, PassphraseUtil.JoinPolicy joinPolicy) {
        super(new LogHolder(activity, dataStore));
    }
}
