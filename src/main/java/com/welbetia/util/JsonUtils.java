package com.welbetia.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for JSON objects.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /** The object as JSON text ("{}" for null). */
    public static String stringify(JSONObject object) {
        return object == null ? "{}" : object.toString();
    }

    /** A deep copy of object (an empty object for null). */
    public static JSONObject copy(JSONObject object) {
        if (object == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** value as a JSON value: collections, maps and arrays become JSON arrays and objects. */
    public static Object toJsonValue(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? JSONObject.NULL : wrapped;
    }
}
