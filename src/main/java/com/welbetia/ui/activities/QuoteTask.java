/*
 * Fills the activity's quotedMessage with the source uri, text and timestamp of one message, then
 * asks the activity to refresh its quote display. run returns false while the sender's participant
 * record is still unresolved.
 */
package com.welbetia.ui.activities;

import com.zennonix.app.AppLogger;
import com.welbetia.async.Task2;
import com.welbetia.async.TaskException;
import com.welbetia.model.Contact2;
import com.welbetia.model.Message2;
import com.welbetia.util.TriState;

import org.json.JSONException;
import org.json.JSONObject;

final class QuoteTask implements Task2 {

    final GroupConversationActivity activity;

    final Message2 message;

    QuoteTask(GroupConversationActivity groupConversationActivity, Message2 message) {
        this.activity = groupConversationActivity;
        this.message = message;
    }

    @Override
    public final boolean run() throws TaskException {
        // The object is replaced before the check, so an unresolved sender leaves quotedMessage
        // empty rather than holding an older quote.
        this.activity.quotedMessage = new JSONObject();
        Contact2 participant = this.activity.groupModel.getContact(this.message.senderUri);
        if (participant.exists == TriState.MAYBE) {
            return false;
        }
        try {
            this.activity.quotedMessage.put("source", participant.uri);
            this.activity.quotedMessage.put("text", this.message.text);
            // Stored as a decimal string, so 1500 becomes "1500".
            this.activity.quotedMessage.put("timestamp", Long.toString(this.message.timestamp));
        } catch (JSONException e) {
            AppLogger.logError(e, "error generating quote object", new Object[0]);
        }
        // Reached even after a JSONException, with whichever fields were put before it.
        this.activity.updateQuote();
        return true;
    }
}
