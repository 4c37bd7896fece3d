/*
 * Inflates the ping bubble layout into itself once, at construction, and keeps its body text, date
 * text and status image so callers can fill them through the getters.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennonix.app.R;

/**
 * Chat bubble content of a ping: the ping text with the date and delivery status beside it.
 */
public class PingView extends FrameLayout {
    private final TextView pingText;
    private final TextView dateText;
    private final ImageView statusView;

    public PingView(Context context) {
        super(context, null, 0);
        // Passing this as the root attaches the inflated views to this frame, which the
        // findViewById lookups below need to find them.
        LayoutInflater.from(context).inflate(R.layout.new_chat_bubble_ping, this);
        this.pingText = (TextView) findViewById(R.id.message_body);
        this.dateText = (TextView) findViewById(R.id.message_date);
        this.statusView = (ImageView) findViewById(R.id.message_status);
    }

    public TextView getPingText() {
        return this.pingText;
    }

    public TextView getDateText() {
        return this.dateText;
    }

    public ImageView getStatusView() {
        return this.statusView;
    }
}
