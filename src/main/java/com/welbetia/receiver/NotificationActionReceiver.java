/*
 * Handles a notification's inline reply without opening the UI. It reads the typed text, sanitizes
 * it, and sends it to either a group chat or a one-to-one chat. It then counts the reply for
 * analytics and refreshes notifications. One-to-one replies also start a background task that
 * marks the conversation read.
 */
package com.welbetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.calendar.ContactStore;
import com.welbetia.model.ChannelConstants.ChannelKind;
import com.welbetia.model.Conversation;
import com.welbetia.model.DataStore.AppRequestFactory;
import com.welbetia.network.ConfigEntries;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TriState;
import com.google.common.collect.ImmutableList;

/**
 * This receiver provides background support for app notifications that should be handled without launching the UI.
 */
public class NotificationActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The support library returns null when the intent carries no remote-input results, so
        // such broadcasts do nothing.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            CharSequence input = remoteInput.getCharSequence("remoteInput");
            String conversationUri = intent.getStringExtra("conversation_uri");

            // Null or empty text is skipped entirely, including the notification refresh.
            if (!TextUtils.isEmpty(input)) {
                // Sanitize the input as early as possible
                String sanitizedInput = StringUtils.sanitize(input.toString());
                // Send message
                boolean isGroupChat = intent.getBooleanExtra("is_group_chat", false);
                // The extra defaults to false, so an intent without is_group_chat is treated as a
                // one-to-one chat.
                if (isGroupChat) {
                    // Group chat
                    Alaska.getBbidModel().send(
                            ContactStore.GroupRequestBuilder.forMessage(conversationUri,
                                    sanitizedInput));
                    ConfigEntries configEntries = Alaska.getEventTracker();
                    // Group and one-to-one replies are counted in separate fields on the event
                    // tracker.
                    configEntries.quickReplyInGroupCount = configEntries.quickReplyInGroupCount + 1;
                    AppLogger.logInfo("Mixpanel QuickReplyInGroupNumber update :"
                            + configEntries.quickReplyInGroupCount);

                } else {
                    // Chat
                    Alaska.getMainModel().send(
                            AppRequestFactory.createSendMessageRequest(sanitizedInput,
                                    ImmutableList.copyOf(new String[]{conversationUri})));

                    ConfigEntries configEntries = Alaska.getEventTracker();
                    configEntries.quickReplyCount = configEntries.quickReplyCount + 1;
                    AppLogger.logInfo("Mixpanel QuickReplyNumber update:"
                            + configEntries.quickReplyCount);
                    // Only the one-to-one path marks the conversation read; group replies leave
                    // its unread state unchanged.
                    new MarkReadTask(conversationUri).start();
                }
                // Refresh the notification state
                Alaska.getNotificationManager().refreshListeners();
            }
        }
    }

    /**
     * Background task to mark the specified conversation as read
     */
    private final class MarkReadTask extends TaskRunner {
        /**
         * Taken from the conversation_uri extra, which is null when that extra is absent.
         */
        String conversationUri;

        public MarkReadTask(final String conversationUri) {
            this.conversationUri = conversationUri;
        }

        @Override
        protected final boolean runUntilTrue() throws TaskException {
            // Returns true only when the conversation had unread messages and markRead was called;
            // NO or any other TriState value gives false.
            boolean updated = false;
            Conversation conv = Alaska.getMainModel().getConversation(this.conversationUri);
            // Mark conversation as read if there are unread messages
            if (conv.hasUnread == TriState.YES) {
                // The store's markRead (as the chat screen uses) tells the core nothing in the
                // conversation is unread any more.
                Alaska.getMainModel().markRead(this.conversationUri);
                updated = true;
            }
            return updated;
        }
    }
}
