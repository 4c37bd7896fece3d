/*
 * Holds one file of a transfer message as read from a core list element; readFields fills the
 * fields, and the id serves as both the store key and the key sent to the core.
 */
package com.welbetia.model;

import com.welbetia.model.JsonRecord;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file of a file transfer message, with how far it came (list "fileTransferEntry"), known by its id.
 */
public final class FileTransferEntry extends JsonRecord {
    public enum Status {
        Request,
        Progressing,
        Aborted,
        Done;

        /**
         * Matches the exact constant name; any other name, including the empty string optString
         * gives for a missing "status", falls back to Request.
         */
        static Status parse(String name) {
            for (Status value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Request;
        }
    }

    public String id = "";
    public String description = "";
    public long totalSize;
    public long transferred;
    public Status status = Status.Request;
    /**
     * Why the transfer failed; null while it has not.
     */
    public String error;

    public FileTransferEntry() {
    }

    public FileTransferEntry(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        // A missing "id" keeps the id given to the constructor.
        id = element.optString("id", id);
        description = element.optString("description");
        totalSize = element.optLong("totalSize");
        transferred = element.optLong("transferred");
        status = Status.parse(element.optString("status"));
        // Checking has() keeps error null when the key is absent, and empty when the key is
        // present but empty.
        error = element.has("error") ? element.optString("error") : null;
    }

    @Override
    public String getPrimaryKey() {
        return id;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", id);
    }
}
