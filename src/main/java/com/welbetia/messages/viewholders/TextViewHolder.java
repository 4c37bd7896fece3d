/*
 * Shows a plain text message in the standard chat bubble. No separate content view is created:
 * bindContent writes the message text into the bubble, and the bubble's container is the only view
 * handed out.
 */
package com.welbetia.messages.viewholders;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;
import com.welbetia.ui.messages.MessageItem;
import com.welbetia.async.TaskException;

import java.util.Collections;
import java.util.List;

public final class TextViewHolder extends ChatBubbleViewHolder<View> {

    public TextViewHolder(Activity activity, boolean incoming) {

        super(activity, incoming);
    }

    @Override
    public final View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    @Override
    public final void bindContent(MessageItem messageItem) throws TaskException {

        // An item without a message leaves whatever text the bubble already shows.
        if (messageItem.message != null) {

            LinkifyTextView textView = bubble.messageBody;

            int textColor = android.support.v4.content.ContextCompat.getColor(bubble.getContext(), R.color.black);

            bubble.setText(messageItem.message.text);
        }
    }

    @Override
    public final void clear() {
    }

    @Override
    public final List<View> getViews() {
        return Collections.singletonList((View) bubble.container);
    }
}
