package com.welbetia.ui.messages;

import android.content.Context;

import com.zennonix.app.R;
import com.welbetia.model.Conversation2;
import com.welbetia.model.FileTransfer;

/**
 * The text that stands for a timed (hold to view) picture where the picture itself isn't shown
 * (chat list, copied chat): whether it expired or was viewed, or that it can be held to view.
 */
public final class EphemeralPictureHint {
    private EphemeralPictureHint() {
    }

    public static String describe(Context context, FileTransfer transfer, Conversation2 metadata) {
        if (metadata.expired) {
            return context.getString(R.string.timed_expired);
        }
        if (metadata.read) {
            return context.getString(R.string.ephemeral_hint_viewed);
        }
        return context.getString(R.string.timed_hold_and_view);
    }
}
