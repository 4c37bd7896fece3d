package com.welbetia.model;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONObject;

/**
 * Messages of the core's main channel the screens build themselves.
 */
public final class ChannelConstants {
    private ChannelConstants() {
    }

    public static final class ChannelKind {
        private ChannelKind() {
        }

        /**
         * Asks the core to back up the user's chat history now.
         */
        public static final class BackupChatHistoryRequest extends ServiceMessage {
            public BackupChatHistoryRequest() {
                super("backupChatHistory", new JSONObject());
            }
        }
    }
}
