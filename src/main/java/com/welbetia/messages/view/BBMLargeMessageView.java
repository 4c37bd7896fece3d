/*
 * A large-message bubble that inflates its layout into itself and exposes the linkified body,
 * date, status icon and read-status text through getters. ButterKnife.bind fills the fields right
 * after inflation, and they stay set until the binding is unbound.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

public class BBMLargeMessageView extends FrameLayout {
    @BindView(R.id.large_message_body)
    LinkifyTextView messageBody;
    @BindView(R.id.message_date)
    TextView messageDate;
    @BindView(R.id.message_status)
    ImageView messageStatus;
    @BindView(R.id.read_message_textview)
    TextView readMessageStatus;

    public LinkifyTextView getMessageBody() {
        return messageBody;
    }

    public TextView getMessageDate() {
        return messageDate;
    }

    public ImageView getMessageStatus() {
        return messageStatus;
    }

    public TextView getReadMessageStatus() {
        return readMessageStatus;
    }

    public BBMLargeMessageView(Context context) {
        super(context, null, 0);
        // Inflation must precede bind, which finds these ids among the newly attached children.
        LayoutInflater.from(getContext()).inflate(R.layout.new_chat_bubble_large_message, this);
        ButterKnife.bind(this);
    }
}
