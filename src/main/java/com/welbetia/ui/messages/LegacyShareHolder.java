package com.welbetia.ui.messages;

import android.app.Activity;

import com.welbetia.messages.viewholders.FileTransferViewHolder;
import com.welbetia.model.DataStore;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.image.ImageRecycler;

/**
 * The classic bubble of a shared file (a file, a high quality picture request, a contact card, an appointment or a video): the file with its transfer state and actions.
 */
public final class LegacyShareHolder extends ClassicBubbleHolder {
    public LegacyShareHolder(Activity activity, boolean incoming, DataStore dataStore, ImageRecycler imageRecycler, MessageBubble.MessageActions actions, PassphraseUtil.JoinPolicy joinPolicy) {
        super(new FileTransferViewHolder(activity, incoming, dataStore, actions));
    }
}
