/*
 * Writes a message's formatted text and color into a body view; the base bubble bind calls it
 * after subclass content binding.
 */
package com.welbetia.messages.viewholders;

import android.support.annotation.NonNull;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;

final class MessageTextBinder {

    static void bindMessageText(@NonNull final TextView textView, @NonNull final Message2 message) {
        // Messages in the Unspecified state leave the view untouched.
        if (Message2.MessageState.Unspecified != message.messageState) {
            if (Message2.MessageState.Recalled == message.messageState) {
                // A Recalled message sends a recall request for its conversation and message id to
                // the data store each time it is bound.
                Alaska.getMainModel().send(DataStore.AppRequestFactory.createRecallRequest(message.conversationId, message.messageId));
            }

            // The resolved color is applied to the text view
            if (Message2.MessageState.Pending == message.messageState) {
                // Pending text gets the retracting color and every other state black, before the
                // text is set from MessageFormatter.
                textView.setTextColor(android.support.v4.content.ContextCompat.getColor(textView.getContext(), R.color.new_retracting_text_color));
            } else {
                textView.setTextColor(android.support.v4.content.ContextCompat.getColor(textView.getContext(), R.color.black));
            }
            textView.setText(MessageFormatter.messageText(textView.getContext(), Alaska.getMainModel(), message));
        }
    }
}
