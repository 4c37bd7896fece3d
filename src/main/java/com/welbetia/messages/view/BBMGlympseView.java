/*
 * A chat bubble view that inflates its own layout into itself and exposes seven child views
 * through getters. ButterKnife.bind fills the annotated fields from that layout, so the layout
 * must contain every listed id with a matching view type.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;

public class BBMGlympseView extends FrameLayout {
    @BindView(R.id.message_realtime_location_label)
    TextView locationLabel;
    @BindView(R.id.message_realtime_location_expire_time)
    TextView expireTime;
    @BindView(R.id.glympse_button)
    TextView glympseButton;
    @BindView(R.id.message_realtime_location_glympse_icon)
    ImageView glympseIcon;
    @BindView(R.id.message_date)
    TextView messageDate;
    @BindView(R.id.message_status)
    ImageView messageStatus;
    @BindView(R.id.glympse_divider)
    View glympseDivider;

    /**
     * The getters return the bound views and return null only after the binding's unbind has
     * cleared the fields.
     */
    public TextView getLocationLabel() {
        return locationLabel;
    }

    public TextView getExpireTime() {
        return expireTime;
    }

    public TextView getGlympseButton() {
        return glympseButton;
    }

    public ImageView getGlympseIcon() {
        return glympseIcon;
    }

    public TextView getMessageDate() {
        return messageDate;
    }

    public ImageView getMessageStatus() {
        return messageStatus;
    }

    public View getGlympseDivider() {
        return glympseDivider;
    }

    public BBMGlympseView(Context context) {
        super(context, null, 0);
        // Inflating with this as the root must come before bind, because bind searches this view's
        // children for the ids.
        LayoutInflater.from(getContext()).inflate(R.layout.new_chat_bubble_glympse, this);
        ButterKnife.bind(this);
    }
}
