package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

/**
 * Reply preview bubble. The two fields are null until ButterKnife.bind runs in the constructor.
 */
public class BBMQuoteView extends FrameLayout {
    // View to handle the replied message preview
    //Binded to message_context_label TextView
    @BindView(R.id.message_context_label)
    LinkifyTextView messageContextLabel;

    //Binded to username TextView
    @BindView(R.id.username)
    LinkifyTextView userName;

    public BBMQuoteView(Context context) {
        super(context, null, 0);
        // getContext() here returns the context given to super, so this matches inflating from
        // context directly.
        LayoutInflater.from(getContext()).inflate(R.layout.new_chat_bubble_quote, this);
        // Bind the field annotations with the related views
        ButterKnife.bind(this);
    }

    public LinkifyTextView getMessageContextLabel() {
        return messageContextLabel;
    }

    public LinkifyTextView getUserName() {
        return userName;
    }

}
