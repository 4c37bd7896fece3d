package com.welbetia.models;

import org.json.JSONObject;

/**
 * The core's answer to a failed group creation ("groupCreateError"): the cookie of the request
 * and why it failed.
 */
public final class GroupCreateEvent {

    public enum ErrorCode {
        TooManyGroups,
        Failed,
        Unspecified;

        static ErrorCode parse(String name) {
            if (name == null || name.isEmpty()) {
                return Unspecified;
            }
            for (ErrorCode value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Failed;
        }
    }

    public final String cookie;
    public final ErrorCode errorCode;

    public GroupCreateEvent(JSONObject payload) {
        cookie = payload.optString("cookie");
        errorCode = ErrorCode.parse(payload.optString("error"));
    }
}
