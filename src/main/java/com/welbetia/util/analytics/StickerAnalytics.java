package com.welbetia.util.analytics;

import com.zennonix.app.AppLogger;
import com.welbetia.model.DataStore;

/**
 * Records what happens with the stickers picked in a chat, in the app's log.
 */
public final class StickerAnalytics {

    private StickerAnalytics() {
    }

    /**
     * A sticker was picked (action says how) to be sent in the conversation.
     */
    public static void recordSticker(DataStore dataStore, String conversationUri, String stickerId, String action) {
        AppLogger.logInfo("sticker " + action + " " + stickerId + " in " + conversationUri);
    }

    /**
     * A picked sticker could not be sent.
     */
    public static void recordFailure(String conversationUri, int errorCode, String stickerId) {
        AppLogger.logWarning("sticker " + stickerId + " failed in " + conversationUri + ": " + errorCode);
    }
}
