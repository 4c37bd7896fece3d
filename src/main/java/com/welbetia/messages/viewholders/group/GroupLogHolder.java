/*
 * Renders a log entry, such as a list or calendar change, as one line of text in the inflated
 * log_chat_holder layout. bind turns the message into a ChatMessage, builds HTML for it, and
 * flattens the HTML to plain text. It then bolds the last occurrence of the comment, item or event
 * title in that text. A click handler opens the matching event or list update. Only messages whose
 * logState is YES are rendered; recycle clears the text and the click handler.
 */
package com.welbetia.messages.viewholders.group;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.model.Message2;
import com.welbetia.models.ChatMessage;
import com.welbetia.async.TaskException;
import com.welbetia.ui.InlineImageTextView;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.ui.messages.BubbleHandler;
import com.welbetia.ui.messages.DecoratedMessage;
import com.welbetia.util.ChatLogUtils;
import com.welbetia.util.TriState;

import java.util.Collections;
import java.util.List;

public class GroupLogHolder implements BindableItem, BubbleHandler {
    @BindView(R.id.chat_log_container)
    LinearLayout chatLogContainer;

    @BindView(R.id.message_body)
    InlineImageTextView messageBody;

    @BindView(R.id.message_log_icon)
    ImageView messageLogIcon;
    /**
     * Used to build the log text and to start the event or list activities on click.
     */
    final Context context;

    public GroupLogHolder(Context context) {
        this.context = context;
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.log_chat_holder, parent, false);
        ButterKnife.bind(this, view);
        // The icon is hidden once per inflated view, and no bind path shows it again.
        messageLogIcon.setVisibility(View.GONE);
        return view;
    }

    @Override
    public final void recycle() {
        messageBody.setText("");
        chatLogContainer.setOnClickListener(null);
    }

    @Override
    public final void bind(Object item, int position) throws TaskException {
        final DecoratedMessage decorated = (DecoratedMessage) item;
        Message2 message = decorated.message;
        // A message whose logState is not YES sets neither text nor listener, so the row shows
        // whatever recycle or an earlier bind left.
        if(message.logState == TriState.YES) {
            // Parsed twice from the same message: the click listener captures this copy, and the
            // text and bold search use the second.
            final ChatMessage chatMessage = ChatLogUtils.toChatMessage(message);
            ChatMessage parsedMessage = ChatLogUtils.toChatMessage(message);

            String html = ChatLogUtils.buildLogText(context, parsedMessage, decorated.bubbleSide);

            // Android N and newer need the flags argument; older versions use the one-argument
            // form. Either way the result is flattened to plain text, dropping the HTML styling.
            String plainText = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString() : Html.fromHtml(html).toString();
            CharSequence text = plainText;
            String search;
            // Picks the text to bold for each log type. Types not listed get an empty string,
            // which skips bolding.
            switch (parsedMessage.type) {
                case ListCommentPost:
                case ListItemNew:
                    search = parsedMessage.commentText;
                    break;

                case ListItemChange:
                case ListItemCompleted:
                case ListItemDeleted:
                    search = parsedMessage.itemText;
                    break;

                case CalendarEventChange:
                    search = parsedMessage.eventTitle;
                    break;

                default:
                    search = "";
            }

            if (!search.isEmpty()) {
                // Takes the last occurrence. For example, in "Item changed to Milk" a search for
                // "Milk" gives pos 16, so the span covers 16 to 20. If the search text is absent,
                // the plain text is shown unstyled.
                int pos = plainText.lastIndexOf(search);
                if(pos == -1) {
                    messageBody.setText(text);
                } else {
                    SpannableString target = new SpannableString(text);
                    StyleSpan span = new StyleSpan(Typeface.BOLD);
                    target.setSpan(span, pos, pos + search.length(), 0);
                    messageBody.setText(target);
                }
            } else {
                messageBody.setText(text);
            }

            // Only calendar changes and list item change, completed and deleted entries open
            // anything. Other types, including comment posts and new items, just log an error.
            chatLogContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    switch (chatMessage.type) {
                        case CalendarEventChange:
                            ChatLogUtils.openEvent(context, decorated.groupUri, chatMessage.eventId);
                            break;
                        case ListItemChange:
                        case ListItemCompleted:
                        case ListItemDeleted:
                            ChatLogUtils.startListUpdate(context, decorated.groupUri, chatMessage.listId, chatMessage.listItemId, chatMessage.type);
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
    public final List<View> getViews() {
        // The container is the only view returned.
        return Collections.singletonList(chatLogContainer);
    }
}
