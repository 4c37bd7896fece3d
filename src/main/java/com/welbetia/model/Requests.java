package com.welbetia.model;

import com.welbetia.nativeservice.ServiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the SDK screens send to the core.
 */
public final class Requests {
    private Requests() {
    }

    /**
     * The SDK's "authorizeApp" request: an app asks to connect to the app; the core answers with
     * "authorizeAppResponse".
     */
    public static final class AuthorizeApp {
        private AuthorizeApp() {
        }

        public static final class RequestBuilder extends ServiceMessage {
            public RequestBuilder(String appId, String version) {
                super("authorizeApp", new JSONObject());
                put("appId", appId);
                put("version", version);
            }

            RequestBuilder(String type) {
                super(type, new JSONObject());
            }

            public RequestBuilder put(String name, Object value) {
                try {
                    data.put(name, value);
                } catch (JSONException e) {
                    // a non-null name never fails
                }
                return this;
            }

            public RequestBuilder setUserAgent(String userAgent) {
                return put("userAgent", userAgent);
            }

            public RequestBuilder setCookie(String cookie) {
                return put("cookie", cookie);
            }

            public RequestBuilder setFingerprint(String fingerprint) {
                return put("fingerprint", fingerprint);
            }

            public RequestBuilder setPackageName(String packageName) {
                return put("packageName", packageName);
            }
        }
    }

    /**
     * Requests of the partner app and store screens.
     */
    public static final class AppRequestFactory {
        private AppRequestFactory() {
        }

        /**
         * A notice with this text that the core adds to the user's messages.
         */
        public static AuthorizeApp.RequestBuilder buildMessageRequest(String message) {
            return new AuthorizeApp.RequestBuilder("userNotice").put("message", message);
        }

        /**
         * Asks the core for the contact information a partner app may read; the core answers to
         * the listeners of the presence channel.
         */
        public static AuthorizeApp.RequestBuilder contactInfoRequest(String appId) {
            return new AuthorizeApp.RequestBuilder("contactInfo").put("appId", appId);
        }
    }
}
