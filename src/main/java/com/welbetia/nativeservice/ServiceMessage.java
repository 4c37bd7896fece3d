package com.welbetia.nativeservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message to or from the service. On the wire it is a JSON object with a single name, the
 * message type, whose value holds the message's data: {"listAdd":{"type":"user","elements":[...]}}.
 * A stream (a large payload sent in Base64 chunks) arrives as an id with its decoded bytes.
 */
public class ServiceMessage {
    public final String type;
    public final JSONObject data;
    /**
     * The type and the data under the names the screens read them by.
     */
    public final String name;
    public final String messageType;
    public final JSONObject payload;
    public final JSONObject json;

    /**
     * Set only for an assembled stream: its id and its bytes.
     */
    public final String streamId;
    public final byte[] streamData;

    public ServiceMessage(String type, JSONObject data) {
        this.type = type;
        this.data = data;
        this.name = type;
        this.messageType = type;
        this.payload = data;
        this.json = data;
        this.streamId = null;
        this.streamData = null;
    }

    /**
     * Reads a message as the service sends it: the first name is the type, its value the data.
     */
    public ServiceMessage(JSONObject json) throws JSONException {
        if (json.length() == 0) {
            throw new JSONException("Empty message");
        }
        this.type = json.names().getString(0);
        this.data = json.getJSONObject(type);
        this.name = type;
        this.messageType = type;
        this.payload = data;
        this.json = data;
        this.streamId = null;
        this.streamData = null;
    }

    public ServiceMessage(String streamId, byte[] streamData) {
        this.type = "stream";
        this.data = new JSONObject();
        this.name = type;
        this.messageType = type;
        this.payload = data;
        this.json = data;
        this.streamId = streamId;
        this.streamData = streamData;
    }

    /**
     * The message as it goes on the wire.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(type, data);
        } catch (JSONException e) {
            // a non-null name never fails
        }
        return json;
    }

    @Override
    public String toString() {
        return getJson().toString();
    }

    public JSONObject getPayload() {
        return data;
    }
}
