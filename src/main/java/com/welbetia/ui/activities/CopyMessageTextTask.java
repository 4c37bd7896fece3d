/*
 * Copies a message's text through the activity once the message context is known. Normal messages
 * copy their formatted text at once. A large message with an available file loads it through a
 * loader whose listener copies the full text later. Otherwise a large message copies a prefix of
 * its text, with the length set by an integer resource.
 */
package com.welbetia.ui.activities;

import android.content.Context;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.model.Contact2;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.models.LargeMessageState;
import com.welbetia.ui.messages.LargeMessageLoader;
import com.welbetia.util.TriState;

final class CopyMessageTextTask implements Task2 {
    final ConversationActivity activity;
    final Contact2 contact;
    final Context context;
    final Message2 message;
    final MessageContext messageContext;

    CopyMessageTextTask(ConversationActivity conversationActivity, MessageContext messageContext, Context context, Message2 message, Contact2 contact) {
        this.activity = conversationActivity;
        this.messageContext = messageContext;
        this.context = context;
        this.message = message;
        this.contact = contact;
    }

    @Override
    public final boolean run() throws TaskException {
        boolean result = false;
        // Returns false while existence is MAYBE, and true for every other path, including a NO
        // context that copies nothing.
        if (this.messageContext.exists != TriState.MAYBE) {
            if (this.messageContext.exists == TriState.NO) {
                result = true;
            } else {
                String text;
                if (this.messageContext.type == MessageContext.MessageContextType.LargeMessage) {
                    // A large message with no file copies nothing but still reports done.
                    if (this.messageContext.messageFile != null) {
                        LargeMessageState largeMessageState = new LargeMessageState();
                        largeMessageState.setFile(this.messageContext.messageFile);
                        if (largeMessageState.status.equals(LargeMessageState.Status.Available)) {
                            // With an available file, the copy happens later, when the loader's
                            // listener receives the text, not during this run.
                            LargeMessageLoader loader = new LargeMessageLoader(largeMessageState.file, this.context, new LargeMessageCopyListener(this));
                            loader.autoStart = true;
                            loader.execute();
                        } else {
                            // The prefix is counted from index 0, and its length comes from an
                            // integer resource.
                            text = this.message.text.substring(0, Alaska.getInstance().getResources().getInteger(R.integer.large_message_populate_text));
                            this.activity.copyMessageText(text);
                            AppLogger.logDebug("ConversationActivity: largeMessage's file is not available, use first 1500 text for copy");
                        }
                    }
                    result = true;
                } else {
                    // The text comes from the spanned message built for the sender, and toString
                    // drops its styling.
                    text = MessageFormatter.buildMessageSpannedForSender(this.context, this.activity.dataStore, this.message, this.contact).toString();
                    this.activity.copyMessageText(text);
                    result = true;
                }
            }
        }
        return result;
    }
}
