package com.welbetia.ui.messages;

import android.app.Activity;
import android.view.View;

import com.zennonix.app.Alaska;
import com.welbetia.async.TaskException;
import com.welbetia.messages.viewholders.ChannelInviteViewHolder;
import com.welbetia.model.Message2;
import com.welbetia.model.MessageContext;
import com.welbetia.util.PassphraseUtil;

/**
 * The classic bubble of an invitation to a channel. Besides the invite it knows what the message
 * refers to (the kind of update, its text and its uri), which a tap on the bubble hands to the
 * listener.
 */
public final class ChannelInviteBubble extends ClassicBubbleHolder {

    /**
     * What the screen does with a channel invite: preview the channel, join it, or open what the
     * invite refers to. A screen overrides the actions it offers.
     */
    public interface ChannelInviteListener {
        default void onPreview(Message2 message) {
        }

        default void onJoin(Message2 message, long channelId) {
        }

        default void onChannelInviteClicked(ChannelInviteBubble bubble) {
        }
    }

    private final ChannelInviteListener listener;
    /** The kind of update the bound message refers to (its context's type). */
    public String updateType = "";
    /** The text of the bound message. */
    public String body = "";
    private String uri = "";

    public ChannelInviteBubble(Activity activity, boolean incoming, ChannelInviteListener listener, PassphraseUtil.JoinPolicy joinPolicy) {
        super(new ChannelInviteViewHolder(activity, incoming, listener, joinPolicy));
        this.listener = listener;
    }

    @Override
    public void bind(MessageItem item, int position) throws TaskException {
        super.bind(item, position);
        Message2 message = item.message;
        MessageContext context = Alaska.getMainModel().getMessageContext(message.contextId);
        updateType = context.type.toString();
        body = message.text;
        uri = context.data.optString("uri");
    }

    @Override
    public View createView(android.view.LayoutInflater inflater, android.view.ViewGroup parent) {
        View view = super.createView(inflater, parent);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChannelInviteClicked(ChannelInviteBubble.this);
                }
            }
        });
        return view;
    }

    /** The uri of what the invite refers to. */
    public String getUri() {
        return uri;
    }
}
