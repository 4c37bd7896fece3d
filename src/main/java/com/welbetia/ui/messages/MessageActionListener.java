package com.welbetia.ui.messages;

/**
 * What a media bubble of a group chat asks its screen to do: play a video, fetch a picture or
 * video of a message, open a message again (a retry).
 */
public interface MessageActionListener {

    /** Plays the video file at this path. */
    void onVideoSelected(String videoFilename);

    /** Fetches the media of the message. */
    void onImageSelected(String conversationUri, String messageKey);

    /** Asks the group for the message again. */
    void onMessageOpened(String conversationUri, String messageKey);
}
