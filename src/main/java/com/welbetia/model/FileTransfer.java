package com.welbetia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file sent or received in a chat (list "fileTransfer"), known by its id.
 */
public final class FileTransfer extends JsonRecord {

    public enum RequestStatus {
        Unspecified,
        Declined,
        LocalCancel,
        RemoteCancel,
        Timeout;

        public static RequestStatus parse(String name) {
            for (RequestStatus value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Unspecified;
        }
    }

    public enum TransferPhase {
        Idle,
        Progressing,
        RequestHigherQuality,
        Done;

        public static TransferPhase parse(String name) {
            for (TransferPhase value : values()) {
                if (value.name().equals(name)) {
                    return value;
                }
            }
            return Idle;
        }
    }

    public String id = "";
    public String path = "";
    public String description = "";
    public String mimeType = "";
    public String suggestedFilename = "";
    public String senderId = "";
    public long totalBytes;
    public long transferredBytes;
    /**
     * The whole file is on the device.
     */
    public boolean downloaded;
    public RequestStatus requestStatus = RequestStatus.Unspecified;
    public TransferPhase phase = TransferPhase.Idle;

    public FileTransfer() {
    }

    FileTransfer(String id) {
        this.id = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        id = element.optString("id", id);
        path = element.optString("path");
        description = element.optString("description");
        mimeType = element.optString("mimeType");
        suggestedFilename = element.optString("suggestedFilename");
        senderId = element.optString("senderId");
        totalBytes = element.optLong("totalBytes");
        transferredBytes = element.optLong("transferredBytes");
        downloaded = totalBytes > 0 && transferredBytes >= totalBytes;
        requestStatus = RequestStatus.parse(element.optString("requestStatus"));
        phase = TransferPhase.parse(element.optString("phase"));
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
