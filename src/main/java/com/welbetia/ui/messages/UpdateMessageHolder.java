/*
 * Shows a group update notice, such as a calendar event or list item change, as HTML text built
 * from the message's chat log entry. bind converts the message to a ChatMessage, fills the date
 * and the text, and installs a click listener that opens the matching event or list item. A long
 * press opens the context menu. The holder's context must be an Activity, since both the
 * long-press handler and the text building cast it.
 */
package com.welbetia.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.async.TaskException;
import com.welbetia.model.Message2;
import com.welbetia.models.ChatMessage;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.MessageView;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TriState;

import java.util.Collections;
import java.util.List;

public final class UpdateMessageHolder implements BindableItem, BubbleHandler {

    /**
     * Used to open events and list updates, and cast to Activity for the context menu and the log
     * text.
     */
    final Context context;
    private TextView updateText;
    private MessageView messageView;
    private View sectionView;

    public UpdateMessageHolder(Context context) {
        this.context = context;
    }

    @Override
    public List<View> getViews() {
        // Returns the clickable section, not the whole layout.
        return Collections.singletonList(sectionView);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(R.layout.group_chat_bubble_update_change_message, parent, false);

        updateText = (InlineImageTextView) layout.findViewById(R.id.message_body);
        sectionView = layout.findViewById(R.id.message_section);
        messageView = (MessageView) layout;
        // Any non-null view opens the context menu and consumes the press; there is no attachment
        // check.
        sectionView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                if (view == null) {
                    return false;
                }

                ((Activity) context).openContextMenu(view);
                return true;
            }
        });
        return layout;
    }

    @Override
    public void bind(Object object, int position) throws TaskException {
        final DecoratedMessage item = (DecoratedMessage)object;
        Message2 msg = item.message;

        // A message that is not YES leaves the text from the previous bind; the click listener
        // is cleared here first. recycle() clears only the text.
        sectionView.setOnClickListener(null);
        if(msg.exists == TriState.YES) {
            // The click listener below captures this ChatMessage, so each bind's listener acts on
            // its own message.
            final ChatMessage chatMessage = ChatLogUtils.toChatMessage(msg);
            messageView.setDateText(msg.timestamp);
            // Text is rebuilt only for Update content; other content types keep the text already
            // in the view, while the date and the scale are still set.
            if (msg.contentType == Message2.ContentType.Update) {
                updateText.setText(Html.fromHtml(ChatLogUtils.buildLogText((android.app.Activity) context, chatMessage, item.bubbleSide)));
            }
            MessageViewHelper.setTextScale(updateText, item.textScale.get());

            sectionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Calendar changes open the event by eventId; list item changes, completions
                    // and deletions open the list update with listId, itemId and the type; any
                    // other type only logs an error.
                    switch (chatMessage.type) {
                    case CalendarEventChange:
                        ChatLogUtils.openEvent(context, item.conversationUri, chatMessage.eventId);
                        break;
                    case ListItemChange:
                    case ListItemCompleted:
                    case ListItemDeleted:
                        ChatLogUtils.startListUpdate(context, item.conversationUri, chatMessage.listId, chatMessage.itemId, chatMessage.type);
                        break;
                    default:
                        AppLogger.logError("cannot start update activity, type is unknown");
                        break;
                    }
                }
            });
        }
    }

    @Override
    public void recycle() {
        updateText.setText(null);
    }
}
