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
     * The SDK's "authorizeApp" request: an app asks to connect to BBM; the core answers with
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
}
