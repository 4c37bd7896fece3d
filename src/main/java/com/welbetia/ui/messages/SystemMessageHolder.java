/*
 * Renders system notices in the message list, such as retractions, rejected or expired protected
 * messages, screenshot notices and shared service notices. bind first picks a status icon from the
 * message's type, direction and delivery state. For messages that exist, it then chooses the
 * notice by message type and, for TextWithContext messages, by the context type, the conversation
 * and the sender. Each display helper formats one localized string and passes it to the
 * ProtectedSystemMessageView, which is the inflated root view itself, and
 * system_message_displayDefault sets an empty string when no case applies. recycle does nothing,
 * so the text comes only from these helpers on the next bind.
 */
package com.welbetia.ui.messages;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.model.Contact2;
import com.welbetia.model.Conversation;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.ProtectedSystemMessageView;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.PassphraseUtil;
import com.welbetia.util.TriState;

/**
 * Holder for system messages in the message list: retractions, rejected or expired protected
 * messages, screenshot notices and shared service notices.
 */
public final class SystemMessageHolder implements BindableItem {

    /**
     * Used to load the localized notice strings.
     */
    private final Context context;

    private ProtectedSystemMessageView systemMessageView;
    /**
     * Holds the last bound message; starts as the shared EMPTY_MESSAGE and is read by the shared
     * service branch to check the direction.
     */
    private Message2 message = EMPTY_MESSAGE;
    private ImageView statusIcon;
    private TextView bodyView;

    /**
     * One default Message2 shared by every holder, used only as the starting value of the message
     * field.
     */
    private static Message2 EMPTY_MESSAGE = new Message2();
    
    public SystemMessageHolder(Context context) {
        this.context = context;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.chat_bubble_system_message, parent, false);
        statusIcon = (ImageView) v.findViewById(R.id.message_status);
        bodyView = (TextView)  v.findViewById(R.id.message_body);
        // The layout's root must be a ProtectedSystemMessageView, or this cast fails.
        systemMessageView = (ProtectedSystemMessageView) v;
        return v;
    }

    @Override
    public void bind(Object object, int position) throws TaskException {
        MessageItem messageItem = (MessageItem) object;
        this.message = messageItem.message;

        float scale = messageItem.fontScale.get();
        // The font scale sets the body text size and the status icon height together.
        MessageViewHelper.setTextScale(bodyView, scale);
        MessageViewHelper.setHeightScale(statusIcon, scale);

        // Apply the right image resource for the received message.
        if (this.statusIcon != null) {
            final int imageRes;

            // Figure out which status icon to apply, using the message state and type.
            if (message.type == Message2.MessageType.Shred) {
                // Special case for revoked messages.
                imageRes = MessageViewHelper.MessageIcon.MESSAGE_ICON_RETRACTED.imageRes;
            } else if (message.incoming && message.type != Message2.MessageType.Expired) {
                // Incoming message that hasn't expired: show whether it was read.
                imageRes = message.deliveryState == Message2.DeliveryState.Read
                        ? MessageViewHelper.MessageIcon.MESSAGE_ICON_READ.imageRes
                        : MessageViewHelper.MessageIcon.MESSAGE_ICON_UNREAD.imageRes;
            } else {
                // Any other message shows the read icon.
                imageRes = MessageViewHelper.MessageIcon.MESSAGE_ICON_READ.imageRes;
            }
            this.statusIcon.setImageResource(imageRes);
        }
        
        // The same object as this.message, held in a final local for the switch below.
        final Message2 message = messageItem.message;
        
        // For a message whose exists is not YES, the date and text from the previous bind are left
        // unchanged.
        if (message.exists == TriState.YES) {
            systemMessageView.setDateText(message.timestamp);
            switch (message.type) {
                case Shred: {
                   // This string is loaded through the application instance rather than the
                   // holder's context.
                   systemMessageView.setProtectedSystemMessage(Alaska.getInstance().getString(R.string.conversation_retract_chat_system_msg));
                   break;
                }
                case ProtectedMessageRejected: {
                    system_message_displayProtectedMessageRejected();
                    break;
                }
                case Expired: {
                    system_message_displayExpiredMessage();
                    break;
                }
                case TextWithContext: {
                    // Pull the embedded data out of the context object
                    final MessageContext context = Alaska.getMainModel().getMessageContext(message.contextId);
                    final Conversation conversation = Alaska.getMainModel().getConversation(message.conversationId);
                    final Contact2 sender = Alaska.getMainModel().getContact(message.senderUri);
                    // A private chat is checked first, so its screenshot notice never names the
                    // sender; a notice outside a private chat needs an existing sender, else it is
                    // blank.
                    if (context.type == MessageContext.MessageContextType.Screencap) {
                        if (conversation.exists == TriState.YES && ConversationUtil.isPrivateChat(conversation)) {
                            system_message_displayScreenCapture_Private();
                        } else if (sender.exists == TriState.YES) {
                            system_message_displayScreenCapture(sender);
                        } else {
                            system_message_displayDefault();
                        }
                    } else if (context.type == MessageContext.MessageContextType.SharedService) {
                        // Outgoing shared service notices need no sender, while incoming ones name
                        // the sender and fall back to a blank notice.
                        if(this.message.incoming) {
                            // Incoming.
                            if (sender.exists == TriState.YES) {
                                system_message_displaySharedServices_Incoming(sender);
                            } else {
                                system_message_displayDefault();
                            }
                        } else {
                            system_message_displaySharedServices_Outgoing();
                        }
                    } else {
                        system_message_displayDefault();
                    }
                             
                    break;
                }
                default: {
                    system_message_displayDefault();
                    break;
                }
            }
        }
    }

    @Override
    public void recycle() {
    }

    private void system_message_displayDefault() {
        // An empty string replaces any text left from a previous bind.
        this.systemMessageView.setProtectedSystemMessage("");
    }

    private void system_message_displayScreenCapture_Private()
    {
        String systemMessage = context.getString(R.string.private_chat_screenshot_detected);
        systemMessageView.setProtectedSystemMessage(systemMessage);
    }

    private void system_message_displayProtectedMessageRejected()
    {
        // The rejection wording comes from PassphraseUtil rather than a string resource.
        String systemMessage = PassphraseUtil.rejectedText(context);
        systemMessageView.setProtectedSystemMessage(systemMessage);
    }
    
    private void system_message_displayExpiredMessage()
    {
        String systemMessage = PassphraseUtil.expiredText(context);
        systemMessageView.setProtectedSystemMessage(systemMessage);
    }
    
    private void system_message_displayScreenCapture(Contact2 sendingContact)
    {
        if (sendingContact.exists == TriState.YES) {
            // The display name is HTML-encoded, so characters such as < or & in it are escaped
            // before they are inserted into the format string.
            String systemMessage = context.getString(R.string.screenshot_detected, TextUtils.htmlEncode(MessageFormatter.rawDisplayName(sendingContact)));
            systemMessageView.setProtectedSystemMessage(systemMessage);
        } else {
            system_message_displayDefault();
        }
    }

    private void system_message_displaySharedServices_Outgoing()
    {
        // This notice needs no sender name, so it is used for every outgoing shared service
        // message.
        String systemMessage = context.getString(R.string.bbm_services_disabled_outgoing_message);
        systemMessageView.setProtectedSystemMessage(systemMessage);
    }

    private void system_message_displaySharedServices_Incoming(Contact2 sendingContact)
    {
        if (sendingContact.exists == TriState.YES) {
            // The sender name is HTML-encoded before insertion, as in the screenshot notice.
            String systemMessage = context.getString(R.string.bbm_services_disabled_incoming_message, TextUtils.htmlEncode(MessageFormatter.rawDisplayName(sendingContact)));
            systemMessageView.setProtectedSystemMessage(systemMessage);
        } else {
            system_message_displayDefault();
        }
    }
}
