package com.welbetia.ui.channel.header;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennonix.app.R;

/**
 * the header shown above the channel notification list.
 */
public final class ChannelNotificationHeader extends LinearLayout {

    /**
     * the title of the header.
     */
    private final TextView labelView;

    /**
     * the number of the notifications.
     */
    private final TextView countView;


    public ChannelNotificationHeader(Context context) {
        // Built from code only, with no attribute set and no default style.
        super(context, null, 0);

        // Attaching to this view puts the layout's children directly under it, so findViewById
        // below can find label and count.
        LayoutInflater.from(context).inflate(R.layout.view_channel_notification_list_header, this, true);
        labelView = (TextView) findViewById(R.id.label);
        countView = (TextView) findViewById(R.id.count);
    }

    /**
     * sets the header title.
     *
     * @param text
     *     the title.
     */
    public final void setLeftLabel(String text) {
        // The text is set only when it differs from what is shown, which skips redundant relayouts
        // on repeated identical updates.
        if (!labelView.getText().equals(text)) {
            labelView.setText(text);
        }
    }

    /**
     * sets the number of notifications.
     *
     * @param text
     *     the number of the notifications.
     */
    public final void setRightLabel(String text) {
        if (!countView.getText().equals(text)) {
            countView.setText(text);
        }
    }
}
