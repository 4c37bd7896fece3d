/*
 * Shows a group-chat text message in a bubble with a context area below it, which holds an italic
 * quoted text and, in group conversations, its source name. createContentView builds the context
 * view, which bindMessage then fills for each message, and recycle clears the reused views. Source
 * and text are read from the message's data object.
 */
package com.welbetia.messages.viewholders.group;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.model.Message2;
import com.welbetia.messages.view.BBMTextWithContextView;
import com.welbetia.model.Conversation;
import com.welbetia.model.ConversationUtil;
import com.welbetia.model.DataStore;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.util.TriState;
import com.welbetia.util.image.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * Group chat text message view holder that shows the message together with its context.
 */
public final class GroupTextViewHolder2 extends BaseMessageHolder {
    /**
     * Container for the context view that shows the source and text attached to this message.
     */
    private BBMTextWithContextView contextView;

    /**
     * DataStore
     */
    private DataStore contacts = Alaska.getMainModel();

    /**
     * {@inheritDoc}
     */
    @Override
    public View createContentView() {
        // Kept in a field because bindMessage and recycle reach its label, user name and photo
        // views.
        contextView = new BBMTextWithContextView(getActivity());
        return contextView;
    }

    /**
     * Constructor
     */
    public GroupTextViewHolder2(Activity activity, boolean isIncoming, ImageLoader imageLoader) {
        super(activity, isIncoming, imageLoader);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void recycle() {
        // Clears the body and the context label so a reused holder does not briefly show the
        // previous message; the user name is overwritten on every successful bind.
        bubble.messageBody.setText(null);
        contextView.getMessageContextLabel().setText(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindMessage(DecoratedMessage message) {
        Message2 msg = message.message;
        // The conversation is looked up only to decide whether the source name is shown.
        Conversation conv = contacts.getConversation(MessageFormatter.conversationUri(msg.conversationId));
        // Any state other than YES, including MAYBE and NO, only logs and leaves the views as they
        // are.
        if (msg.exists != TriState.YES) {
            AppLogger.logDebug("Shouldn't ever get here. Nonexistent messages have their own item type.");
        } else {
            TextView messageBody = bubble.messageBody;
            messageBody.setText(msg.content);
            contextView.getMessageContextPhoto().setVisibility(View.GONE);
            String text;
            String source = "";
            // One-to-one chats keep source as the empty string, so the user-name line is blanked;
            // other conversations show the stored source.
            if (ConversationUtil.isOneToOne(conv)) {
                text = msg.data.optString("text");
            } else {
                source = msg.data.optString("source");
                text = msg.data.optString("text");
            }
            contextView.getUserName().setText(source);
            contextView.getMessageContextLabel().setTypeface(null, Typeface.ITALIC);
            contextView.getMessageContextLabel().setText(text);
        }
    }

    @Override
    public List<View> getViews() {
        return Collections.singletonList(bubble.container);
    }

    @Override
    public boolean hasMaxBubbleWidth() {
        return true;
    }

}
