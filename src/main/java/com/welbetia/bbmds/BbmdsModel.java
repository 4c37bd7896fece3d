package com.welbetia.bbmds;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages about the account's setup that the app sends to the core's main channel.
 */
public final class BbmdsModel {

    private BbmdsModel() {
    }

    public static final class Msg {
        private Msg() {
        }

        static JSONObject put(JSONObject data, String name, Object value) {
            try {
                data.put(name, value);
            } catch (JSONException e) {
                // a fixed name never fails
            }
            return data;
        }

        /**
         * Tells the core the account's credentials from the sign-in service (the older way to start
         * setup).
         */
        public static final class BbidCredentialsMessage extends ServiceMessage {
            public BbidCredentialsMessage(String ecoId, String token) {
                super("bbidCredentials", put(put(new JSONObject(), "ecoId", ecoId), "token", token));
            }

            public BbidCredentialsMessage withPin(String pin) {
                put(data, "pin", pin);
                return this;
            }
        }

        /**
         * Starts the account's setup with the core.
         */
        public static final class SetupStartMessage extends ServiceMessage {
            public enum AccountType {
                Consumer,
                Enterprise
            }

            public SetupStartMessage(AccountType accountType, String ecoId) {
                super("setupStart", put(put(new JSONObject(), "accountType", accountType.name()), "ecoId", ecoId));
            }
        }

        /**
         * Tells the core which setup steps the user skipped.
         */
        public static final class SetupSkipMessage extends ServiceMessage {
            public SetupSkipMessage() {
                super("setupSkip", new JSONObject());
            }

            public SetupSkipMessage withValue(Object value) {
                put(data, "value", value);
                return this;
            }
        }

        /**
         * Asks the core to delete all of the account's data.
         */
        public static final class ClearAllDataMessage extends ServiceMessage {
            public ClearAllDataMessage() {
                super("clearAllData", new JSONObject());
            }
        }
    }
}
