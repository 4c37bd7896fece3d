package com.welbetia.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the full text of a large message stands: the blob that holds it, the local file it was
 * saved to, and whether it can be read. It travels as the data of the message's context
 * ({"status":"Available","blobId":...,"path":...}).
 */
public class LargeMessageState {

    public enum Status {
        Available,
        Pending,
        Failed,
        Unspecified;

        public static Status parse(String name) {
            for (Status value : values()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    /**
     * The same states, as the menus of the chat screens read them.
     */
    public enum ModelState {
        Available,
        Pending,
        Failed,
        Unspecified
    }

    public Status status = Status.Unspecified;
    public ModelState state = ModelState.Unspecified;
    /**
     * The id of the blob that holds the text.
     */
    public String blobId = "";
    /**
     * The local file the text was saved to; the same as path.
     */
    public String file = "";
    public String path = "";

    public LargeMessageState() {
    }

    /**
     * The state of a text already stored under this blob id: the local file that holds the text
     * (its path, where the text is read from).
     */
    public LargeMessageState(String blobId) {
        this.blobId = blobId == null ? "" : blobId;
        this.file = this.path = this.blobId;
        setStatus(this.blobId.isEmpty() ? Status.Unspecified : Status.Available);
    }

    private void setStatus(Status status) {
        this.status = status;
        this.state = ModelState.valueOf(status.name());
    }

    /**
     * Reads the state from a message context's data; a null object leaves it Unspecified.
     */
    public void parse(JSONObject data) {
        if (data == null) {
            return;
        }
        blobId = data.optString("blobId");
        path = data.optString("path");
        file = path;
        setStatus(Status.parse(data.optString("status")));
    }

    /**
     * Reads the state from its JSON text; text that is not JSON leaves it as it was.
     */
    public void load(String text) {
        try {
            parse(new JSONObject(text));
        } catch (JSONException | NullPointerException e) {
            // not a large message state
        }
    }

    /**
     * The text was saved to this file: it can be read from there.
     */
    public void setFile(String file) {
        this.file = file == null ? "" : file;
        this.path = this.file;
        setStatus(this.file.isEmpty() ? Status.Unspecified : Status.Available);
    }

    /**
     * The state as a message context carries it.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status.name());
            json.put("blobId", blobId);
            json.put("path", path);
        } catch (JSONException e) {
            // fixed names never fail
        }
        return json;
    }
}
