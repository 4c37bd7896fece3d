package com.welbetia.ui.messages;

/**
 * What a media bubble of a conversation asks its screen: open the media file at a path, download
 * the media of a transfer row, or note that a message's media was opened.
 */
public interface MediaMessageListener {
    void onPathSelected(String path);

    void onDownloadRequested(long rowId);

    void onMediaOpened(String messageUri, long messageRowId);
}
