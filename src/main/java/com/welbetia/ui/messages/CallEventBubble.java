/*
 * Draws the classic line of a call event in a chat by passing view creation, binding and recycling
 * through ClassicBubbleHolder to a LogHolder built from the activity and data store. describeCall
 * is a separate static helper. It looks up the call event stored under the message's context key
 * and picks a string by the call's state.
 */
package com.welbetia.ui.messages;

import android.app.Activity;
import android.content.Context;

import com.zennonix.app.R;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.data.CallEventInfo;
import com.welbetia.messages.viewholders.LogHolder;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.UiUtils;

/**
 * The classic line of a voice or video call in a chat (ended, missed, declined, ...).
 */
public final class CallEventBubble extends ClassicBubbleHolder {

    public CallEventBubble(Activity activity, DataStore dataStore) {
        // The LogHolder does all the drawing, and this class keeps no fields of its own.
        super(new LogHolder(activity, dataStore));
    }

    /** What happened to the call of the message, as HTML text. */
    public static String describeCall(Context context, DataStore dataStore, Message2 message) {
        CallEventInfo callEvent = dataStore.getCallEvent(message.contextKey);
        // Calls that connected (Ended, Disconnected) show their length through
        // UiUtils.formatDuration. Missed, cancelled and declined calls show the message's time
        // instead.
        switch (callEvent.state) {
            case Ended:
                return context.getString(R.string.chat_history_ended_voice_chat, UiUtils.formatDuration(callEvent.duration));
            case Disconnected:
                return context.getString(R.string.chat_history_disconnected_voice_chat, UiUtils.formatDuration(callEvent.duration));
            case Missed:
                return context.getString(R.string.new_chat_history_missed_voice_chat, TimeFormatter.format(context, message.timestamp));
            case Cancelled:
                return context.getString(R.string.new_chat_history_canceled_voice_chat, TimeFormatter.format(context, message.timestamp));
            case Declined:
                return context.getString(R.string.new_chat_history_declined_voice_chat, TimeFormatter.format(context, message.timestamp));
            case Busy:
                // These strings are turned into a Spanned and back into a String before
                // String.format fills in the other party's raw display name.
                return String.format(StringUtils.toSpanned(context.getString(R.string.chat_history_contact_busy)).toString(),
                        MessageFormatter.rawDisplayName(dataStore.getContact(callEvent.userUri)));
            case Unavailable:
                return String.format(StringUtils.toSpanned(context.getString(R.string.chat_history_contact_unavailable)).toString(),
                        MessageFormatter.rawDisplayName(dataStore.getContact(callEvent.userUri)));
            case ConnectionError:
                return context.getString(R.string.chat_history_connection_error);
            // A state not listed here gives an empty string, not null.
            default:
                return "";
        }
    }
}
