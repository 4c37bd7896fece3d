package com.welbetia.calendar;

/**
 * The transfer of a group chat's video, as the core reports it in the video's "transferState".
 */
public final class VideoTransfer {

    private VideoTransfer() {
    }

    /** Where the video's transfer stands; Success once the file is here. */
    public enum TransferState {
        NotDownloaded,
        InProgress,
        Success,
        Failed
    }
}
