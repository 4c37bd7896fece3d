/*
 * Builds the forwarded text for one group message and starts the forward intent once the data it
 * needs has loaded. Each call looks up the sender's participant record in the group model and maps
 * it to a user contact. It fills a string template with the message time, that user's display name
 * from the main model and the formatted body. It then stores the result as an intent extra and
 * starts the activity.
 */
package com.welbetia.ui.activities;

import android.content.Intent;
import android.text.TextUtils;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.async.TaskRunner;
import com.welbetia.model.Contact2;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TimeFormatter2;
import com.welbetia.util.TriState;

/**
 * Forwards a message with a header naming its sender. runUntilTrue returns false until the participant
 * and sender user are resolved.
 */
final class ForwardMessageTask extends TaskRunner {

    /**
     * Set only after the sender user has resolved with a non-empty uri.
     */
    String senderUri;

    final GroupConversationActivity activity;

    final Message2 message;

    final Intent forwardIntent;

    ForwardMessageTask(GroupConversationActivity groupConversationActivity, Message2 message, Intent intent) {
        this.activity = groupConversationActivity;
        this.message = message;
        this.forwardIntent = intent;
    }

    @Override
    protected final boolean runUntilTrue() throws TaskException {
        Contact2 participant = this.activity.groupModel.getContact(this.message.senderUri);
        if (participant.exists == TriState.MAYBE) {
            return false;
        }
        com.google.common.base.Optional<Contact2> findSenderOptional = MessageFormatter.findSenderOptional(participant);
        // Each of these cases leaves the intent unsent and returns false, so a later call can
        // still succeed once the contacts resolve.
        if (!findSenderOptional.isPresent() || findSenderOptional.get().exists == TriState.MAYBE || TextUtils.isEmpty(findSenderOptional.get().uri)) {
            return false;
        }
        this.senderUri = findSenderOptional.get().uri;
        int templateRes = this.activity.config.check("chat_new_bubble_enabled") ? R.string.forward_chat_sender_message_new : R.string.forward_chat_sender_message;
        // The timestamp is scaled by 1000 before formatting, so a stored 1500 is passed as
        // 1500000.
        String format = String.format(this.activity.getString(templateRes), TimeFormatter2.format(this.activity, this.message.timestamp * 1000L, 131089), Alaska.getMainModel().getContact(this.senderUri).displayName, ChatLogUtils.formatMessageBody(this.activity.getResources(), this.message.text));
        this.forwardIntent.putExtra("forwardMessageToConversation", format);
        this.activity.startActivity(this.forwardIntent);
        return true;
    }
}
