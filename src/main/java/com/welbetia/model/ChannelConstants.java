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

        /**
         * Asks the core which user a custom (vanity) PIN belongs to; the answer carries the
         * vanityPin and its result.
         */
        public static final class ResolveVanityPin extends ServiceMessage {
            public ResolveVanityPin(String vanityPin) {
                super("resolveVanityPin", vanityPinData(vanityPin));
            }

            private static JSONObject vanityPinData(String vanityPin) {
                JSONObject data = new JSONObject();
                try {
                    data.put("vanityPin", vanityPin);
                } catch (org.json.JSONException e) {
                    // a fixed name never fails
                }
                return data;
            }
        }
    }
}
