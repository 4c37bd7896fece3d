/*
 * Renders a call-log entry or a formatted system message in a conversation, using views that the
 * generated LogHolder_ViewBinding fills when createView inflates log_chat_holder. For a plain call
 * event, bind reads the CallEventInfo from the data store and picks a localized string by call
 * state and protection. It then formats that string with a duration, a timestamp or a contact
 * name; other messages go through MessageFormatter. Afterwards it always looks up the call event
 * again to choose, or hide, the leading icon.
 */
package com.welbetia.messages.viewholders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.call.CallManager;
import com.welbetia.data.CallEventInfo;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.messages.BubbleHandler;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.util.StringUtils;
import com.welbetia.util.TimeFormatter;
import com.welbetia.util.UiUtils;

import java.util.List;

public class LogHolder implements BindableItem, BubbleHandler {

    /**
     * Used for string resources, time formatting and the CallManager lookup.
     */
    private final Context context;

    private final DataStore dataSource;

    @BindView(R.id.message_body) InlineImageTextView messageBody;

    @BindView(R.id.message_log_icon) ImageView messageLogIcon;

    public LogHolder(Context context,
                     DataStore dataSource) {
        this.context = context;
        this.dataSource = dataSource;
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.log_chat_holder, parent, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public final void bind(Object object, int position) throws TaskException {
        Message2 message;
        MessageItem item = (MessageItem) object;
        message = item.message;
        // Only call events that aren't flagged and have an Unspecified state get call-specific
        // text; every other message is built by MessageFormatter.
        if (message.type == Message2.MessageType.CallEvent && !message.flagged && message.state == Message2.MessageState.Unspecified) {
            CallEventInfo callEventInfo = this.dataSource.getCallEvent(message.contextKey);
            CallEventInfo.CallState callState = callEventInfo.state;

            // Stays empty for any call state the switch below doesn't handle.
            String messageText = "";

            // Protected wording needs both the event's protectedCall flag and voice calls being
            // enabled in CallManager.
            boolean isProtectedCall = callEventInfo.protectedCall && CallManager.getInstance(context).isVoiceCallEnabled();
            switch (callEventInfo.state) {
            case Ended:
                // fall through
            case Disconnected:
                // Four possible strings, for Ended or Disconnected, each with a protected variant.
                // All are filled with the formatted call duration.
                messageText = context.getString(
                    isProtectedCall
                        ? callState == CallEventInfo.CallState.Ended ? R.string.protected_chat_history_ended_voice_chat : R.string.protected_chat_history_disconnected_voice_chat
                        : callState == CallEventInfo.CallState.Ended ? R.string.chat_history_ended_voice_chat : R.string.chat_history_disconnected_voice_chat,
                    UiUtils.formatDuration(callEventInfo.duration));
                break;
            case Missed:
            case Cancelled:
            case Declined:
                // Picks the string by state, then by protection. For example, Missed on an
                // unprotected call gives new_chat_history_missed_voice_chat, and Declined is the
                // final fallback of the nested choice. All are filled with the formatted message
                // timestamp.
                messageText = context.getString(
                    callState == CallEventInfo.CallState.Missed ? (isProtectedCall ? R.string.new_protected_chat_history_missed_voice_chat : R.string.new_chat_history_missed_voice_chat) :
                    callState == CallEventInfo.CallState.Cancelled ? (isProtectedCall ? R.string.new_protected_chat_history_canceled_voice_chat : R.string.new_chat_history_canceled_voice_chat) :
                    (isProtectedCall ? R.string.new_protected_chat_history_declined_voice_chat : R.string.new_chat_history_declined_voice_chat),
                    TimeFormatter.format(context, message.timestamp));
                break;
            case Busy:
                // The resource goes through toSpanned and back to a plain String, which is then
                // used as a format string with the contact's raw display name.
                messageText = String.format(StringUtils.toSpanned(context.getString(R.string.chat_history_contact_busy)).toString(), MessageFormatter.rawDisplayName(this.dataSource.getContact(callEventInfo.userUri)));
                break;
            case Unavailable:
                messageText = String.format(StringUtils.toSpanned(context.getString(R.string.chat_history_contact_unavailable)).toString(), MessageFormatter.rawDisplayName(this.dataSource.getContact(callEventInfo.userUri)));
                break;
            case ConnectionError:
                messageText = context.getString(R.string.chat_history_connection_error);
                break;
            }

            if (callState == CallEventInfo.CallState.Declined || callState == CallEventInfo.CallState.Missed) {
                SpannableString messageString = new SpannableString(messageText);
                messageBody.setText(messageString);
            }
            // Busy and Unavailable text is already plain and is set as is. Every other state,
            // Missed and Declined included, ends with toSpanned applied to the text.
            if (callState == CallEventInfo.CallState.Busy || callState == CallEventInfo.CallState.Unavailable) {
                messageBody.setText(messageText);
            } else {
                messageBody.setText(StringUtils.toSpanned(messageText));
            }
        } else {
            messageBody.setText(MessageFormatter.buildMessageSpanned(context, this.dataSource, message));
        }

        // Update the icon if required.
        CallEventInfo callEventInfo = this.dataSource.getCallEvent(message.contextKey);
        CallEventInfo.CallState callState = callEventInfo.state;

        // Made visible first because the final branch hides it and the holder is reused.
        messageLogIcon.setVisibility(View.VISIBLE);
        // Ended or Disconnected show a received or outgoing icon, depending on whether the call
        // was incoming. Declined and Cancelled share the declined icon, and Missed gets its own.
        // Any other state clears and hides the icon.
        if (callState != CallEventInfo.CallState.Ended && callState != CallEventInfo.CallState.Disconnected) {
            if (callState != CallEventInfo.CallState.Declined) {
                if (callState != CallEventInfo.CallState.Cancelled) {
                    if (callState == CallEventInfo.CallState.Missed) {
                        messageLogIcon.setImageResource(R.drawable.ic_missed_call);
                    } else {
                        messageLogIcon.setImageDrawable(null);
                        messageLogIcon.setVisibility(View.GONE);
                    }
                } else {
                    messageLogIcon.setImageResource(R.drawable.ic_declined_call);
                }
            } else {
                messageLogIcon.setImageResource(R.drawable.ic_declined_call);
            }
        } else if (callEventInfo.incoming) {
            messageLogIcon.setImageResource(R.drawable.ic_received_call);
        } else {
            messageLogIcon.setImageResource(R.drawable.ic_outgoing_call);
        }
    }

    @Override
    public final void recycle() {
        // Clears the body text so a reused view shows nothing stale before the next bind.
        this.messageBody.setText("");
        InlineImageTextView messageBody = this.messageBody;
        ContextCompat.getColor(context, R.color.message);
    }

    @Override
    public final List<View> getViews() {
        return null;
    }
}
