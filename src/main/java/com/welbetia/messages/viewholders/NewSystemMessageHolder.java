/*
 * Shows a system message in a conversation as a single line of text. createView inflates the
 * layout and binds messageBody. bind then picks the text from the message type; for context
 * messages it also weighs the message context, the conversation and the sender loaded from the
 * main model. Any case that finds no matching text falls through and clears the body.
 */
package com.welbetia.messages.viewholders;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TriState;

public class NewSystemMessageHolder implements BindableItem {

    private final Context context;
    private Message2 message;
    /**
     * Shared placeholder, so message is non-null before the first bind.
     */
    private static Message2 emptyMessage = new Message2();

    @BindView(R.id.message_body)
    TextView messageBody;

    public NewSystemMessageHolder(final Context context) {
        message = emptyMessage;
        this.context = context;
    }

    @Override
    public void bind(Object item, int position) throws TaskException {
        MessageItem i = (MessageItem) item;
        this.message = i.message;

        // Non-system messages leave messageBody untouched, so it keeps whatever text it held
        // before.
        if (i.message.systemState == TriState.YES) {
            switch (i.message.type) {
                case Shred:
                    messageBody.setText(Alaska.getInstance().getString(R.string.conversation_retract_chat_system_msg));
                    return;
                case ProtectedMessageRejected:
                    messageBody.setText(PassphraseUtil.rejectedText(context));
                    return;
                case Expired:
                    messageBody.setText(PassphraseUtil.expiredText(context));
                    return;
                case TextWithContext:
                    // This local context shadows the Context field, which is why the code below
                    // reaches the field as this.context.
                    MessageContext context = Alaska.getMainModel().getMessageContext(i.message.contextId);
                    Conversation conversation = Alaska.getMainModel().getConversation(i.message.conversationId);
                    Contact2 sender = Alaska.getMainModel().getContact(i.message.senderId);
                    // Screenshot notice: a protected, read-only conversation gets the private-chat
                    // text; otherwise the sender's screenshotState must be YES.
                    if (context.type == MessageContext.MessageContextType.Screencap) {
                        if (conversation.protectedState == TriState.YES && ConversationUtil.isReadOnly(conversation)) {
                            messageBody.setText(this.context.getString(R.string.private_chat_screenshot_detected));
                            return;
                        }
                        if (sender.screenshotState == TriState.YES) {
                            // The sender name is HTML-escaped before Html.fromHtml parses the
                            // string, so markup in a name shows as literal text, e.g. <b>Ann</b>
                            // is not bolded.
                            messageBody.setText(Html.fromHtml(this.context.getString(R.string.screenshot_detected, TextUtils.htmlEncode(MessageFormatter.rawDisplayName(sender)))));
                            return;
                        }
                    } else if (context.type == MessageContext.MessageContextType.SharedService) {
                        // An outgoing message shows the named text only when the sender's
                        // screenshotState is YES; an incoming one always shows the fixed text
                        // without a name.
                        if (message.outgoing) {
                            if (sender.screenshotState == TriState.YES) {
                                messageBody.setText(Html.fromHtml(this.context.getString(R.string.bbm_services_disabled_incoming_message, TextUtils.htmlEncode(MessageFormatter.rawDisplayName(sender)))));
                                return;
                            }
                        } else {
                            messageBody.setText(this.context.getString(R.string.bbm_services_disabled_outgoing_message));
                            return;
                        }
                    }
                    // Reached when no context rule matched, e.g. a Screencap whose sender's
                    // screenshotState is not YES; the body is then cleared below.
                    break;
                default:
                    break;
            }
            messageBody.setText("");
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.new_chat_bubble_system_message, parent, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void recycle() {

    }
}
