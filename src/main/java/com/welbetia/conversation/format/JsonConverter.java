package com.welbetia.conversation.format;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON of the people a conversation is started with or invited to: each a PIN
 * ({"pin": ...}) or a user uri ({"userUri": ...}); the builder also carries the new
 * conversation's name, options and whether it is listed.
 */
public final class JsonConverter {
    private final List<JSONObject> participants = new ArrayList<>();
    private String name;
    private long options;
    private Boolean listed;

    private JsonConverter() {
    }

    public static JsonConverter create() {
        return new JsonConverter();
    }

    public JsonConverter addPin(String pin) {
        participants.add(entry("pin", pin));
        return this;
    }

    public JsonConverter addParticipantUri(String uri) {
        participants.add(entry("userUri", uri));
        return this;
    }

    public JsonConverter setName(String name) {
        this.name = name;
        return this;
    }

    public JsonConverter setOptions(long options) {
        this.options = options;
        return this;
    }

    public JsonConverter setListed(boolean listed) {
        this.listed = listed;
        return this;
    }

    public List<JSONObject> getParticipants() {
        return participants;
    }

    /** {"invitees": [...]} with "name", "options" (when not 0) and "listed" when they were set. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("invitees", new JSONArray(participants));
            if (name != null) {
                json.put("name", name);
            }
            if (options != 0) {
                json.put("options", options);
            }
            if (listed != null) {
                json.put("listed", listed.booleanValue());
            }
        } catch (JSONException e) {
            // fixed names never fail
        }
        return json;
    }

    /** One entry per PIN, then one per user uri; a null list adds none. */
    public static List<JSONObject> toJsonList(List<String> pins, List<String> uris) {
        JsonConverter converter = create();
        if (pins != null) {
            for (String pin : pins) {
                converter.addPin(pin);
            }
        }
        if (uris != null) {
            for (String uri : uris) {
                converter.addParticipantUri(uri);
            }
        }
        return converter.participants;
    }

    private static JSONObject entry(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // a fixed name never fails
        }
        return json;
    }
}
