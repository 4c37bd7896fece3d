/*
 * Callback contract for message events: transfer progress, message arrival or update, and clock
 * ticks.
 */
package com.welbetia.ui.messages;

import com.welbetia.model.Message2;

public interface MessageListener {
    
    void onProgress(String messageId, long percentTransferred);
    
    void onMessage(String messageId, String loadingId, Message2 message);

    void onTick(long currentTime);

    /**
     * Implements all three callbacks with empty bodies, for callers that need a listener but
     * ignore the events.
     */
    final class NoOpListener implements MessageListener {

        @Override
        public void onMessage(String messageId, String loadingId, Message2 message) {
            // Do nothing
        }

        @Override
        public void onTick(long currentTime) {
            // Do nothing
        }

        @Override
        public void onProgress(String messageId, long percentTransferred) {
            // Do nothing
        }
    }
}
