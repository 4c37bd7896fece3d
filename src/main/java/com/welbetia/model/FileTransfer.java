package com.welbetia.model;

import com.welbetia.util.TriState;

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
        Expired,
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
        RequestSend,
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
        this.transferId = id;
    }

    @Override
    protected void readFields(JSONObject element) {
        transferId = element.optString("id", transferId);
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
        return transferId;
    }

    @Override
    protected JSONObject keyElement() throws JSONException {
        return new JSONObject().put("id", transferId);
    }

    /**
     * Where a transfer stands: its phase, or Aborted once it was declined, cancelled or timed out.
     */
    public enum Status {
        Idle,
        Progressing,
        RequestHigherQuality,
        RequestSend,
        Done,
        Aborted
    }

    /**
     * Whether the transfer asks the user to take a file (a request) or offers one.
     */
    public enum Kind {
        Request,
        Offer
    }

    /**
     * The phases of a transfer, as the higher quality picture rows name them.
     */
    public enum State {
        Idle,
        Progressing,
        RequestHigherQuality,
        RequestSend,
        Done
    }

    public Status status = Status.Idle;
    public Kind kind = Kind.Offer;
    public State state = State.Idle;
    public boolean incoming;
    /**
     * The file's name, caption and place as the rows name them: fileName and name are the
     * suggested file name, caption the description, localPath, source and sourcePath the path.
     */
    public String fileName = "";
    public String name = "";
    public String caption = "";
    public String localPath = "";
    public String source = "";
    public String sourcePath = "";
    public String thumbnailPath = "";
    public String previewPath = "";
    public long totalSize;
    public long fileSize;
    public long transferred;
    public long bytesTransferred;
    public boolean hasFileSize;
    /**
     * Why the transfer failed; null while it has not.
     */
    public String error;
    public boolean isGroupPicture;
    public boolean timed;
    public boolean inline;
    public boolean ready;
    public boolean progressHidden;
    /**
     * Whether this is the higher quality copy, whether one can be asked for, and whether it was.
     */
    public boolean higherQuality;
    public boolean highQualityAvailable;
    public boolean requestedHd;
    public boolean requestSent;
    public boolean showRequestHd;
    /**
     * Whether the file can be opened: YES once it is on the device.
     */
    public TriState available = TriState.MAYBE;
    public TriState fileAvailable = TriState.MAYBE;
    public TriState shareAccepted = TriState.MAYBE;
    public String transferId = "";

    @Override
    public void parse(JSONObject element) {
        super.parse(element);
        if (element == null) {
            return;
        }
        status = "Aborted".equals(element.optString("status")) || requestStatus != RequestStatus.Unspecified
                ? Status.Aborted : Status.valueOf(phase.name());
        kind = "Request".equals(element.optString("kind")) ? Kind.Request : Kind.Offer;
        state = State.valueOf(phase.name());
        incoming = element.optBoolean("incoming");
        fileName = suggestedFilename;
        name = suggestedFilename;
        caption = description;
        localPath = path;
        source = path;
        sourcePath = element.optString("sourcePath", path);
        thumbnailPath = element.optString("thumbnailPath");
        previewPath = element.optString("previewPath", path);
        totalSize = totalBytes;
        fileSize = totalBytes;
        transferred = transferredBytes;
        bytesTransferred = transferredBytes;
        hasFileSize = totalBytes > 0;
        error = element.has("error") ? element.optString("error") : null;
        isGroupPicture = element.optBoolean("groupPicture");
        timed = element.optBoolean("timed");
        inline = element.optBoolean("inline");
        ready = phase == TransferPhase.Done || downloaded;
        progressHidden = element.optBoolean("progressHidden");
        higherQuality = element.optBoolean("higherQuality");
        highQualityAvailable = element.optBoolean("highQualityAvailable");
        requestedHd = element.optBoolean("higherQualityRequested");
        requestSent = requestedHd;
        showRequestHd = highQualityAvailable && !higherQuality && !requestedHd;
        available = path.isEmpty() ? TriState.NO : TriState.YES;
        fileAvailable = available;
        shareAccepted = Conversation.tri(element, "accepted", TriState.NO);
    }
}
