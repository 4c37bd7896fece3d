/*
 * Renders an incoming plain-text chat bubble. createView inflates the layout and caches the date
 * and body views, bind fills them from the MessageItem's message, and recycle blanks them.
 * createView must run before bind or recycle, because both use the cached views.
 */
package com.welbetia.ui.messages;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennonix.app.R;
import com.welbetia.model.DataStore;
import com.welbetia.model.Message2;
import com.welbetia.conversation.format.MessageFormatter;
import com.welbetia.async.TaskException;
import com.welbetia.ui.activities.ChatActivityConfig;
import com.welbetia.ui.adapters.BindableItem;
import com.welbetia.util.TimeFormatter;

public final class IncomingTextViewHolder implements BindableItem {
    private TextView dateView;
    private TextView bodyView;
    private final Context context;
    private final DataStore conversationManager;
    private final ChatActivityConfig actionHandler;

    public IncomingTextViewHolder(Context context, DataStore conversationManager, ChatActivityConfig actionHandler) {
        this.context = context;
        this.conversationManager = conversationManager;
        this.actionHandler = actionHandler;
    }

    @Override
    public void bind(Object item, int position) throws TaskException {
        Message2 message = ((MessageItem)item).message;
        // A timestamp of zero or less skips the date, so the view keeps whatever text it already
        // holds, which is empty after recycle.
        if (message.timestamp > 0) {
            dateView.setText(TimeFormatter.format(context, message.timestamp));
        }

        // The formatted message is flattened to a plain string, HTML-escaped and then parsed back,
        // so spans from the formatter are dropped and markup in the text shows literally: "<b>"
        // stays visible as "<b>".
        bodyView.setText(Html.fromHtml(TextUtils.htmlEncode(MessageFormatter.buildMessageSpannedForUi(context, conversationManager, message, actionHandler).toString())));
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.chat_bubble_other, parent, false);

        dateView = (TextView) view.findViewById(R.id.message_date);
        bodyView = (TextView) view.findViewById(R.id.message_body);

        return view;
    }

    @Override
    public void recycle() {
        bodyView.setText(null);
        dateView.setText(null);
    }
}
