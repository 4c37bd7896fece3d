package com.welbetia.ui.messages;

/**
 * What a video bubble asks its screen: open the video file at a path, download the media of a
 * transfer, or ask the chat for a failed message's media again.
 */
public interface MessageListener2 {
    void onPathSelected(String path);

    void onDownloadRequested(Long transferId);

    void onMediaOpened(String conversationUri, String messageId);

    /** Used while no screen listens: the taps do nothing. */
    final class NoOpMessageListener implements MessageListener2 {
        @Override
        public void onPathSelected(String path) {
        }

        @Override
        public void onDownloadRequested(Long transferId) {
        }

        @Override
        public void onMediaOpened(String conversationUri, String messageId) {
        }
    }
}
