/*
 * Inflates the location request chat bubble layout into itself, gives the root a fixed id, and
 * binds six views. These are the date, status icon, accept button, location label, sent text and
 * divider, which callers fill through the getters.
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

public class BBMGlympseRequestView extends FrameLayout {

    @BindView(R.id.message_date) TextView messageDate;
    @BindView(R.id.message_status) ImageView messageStatusIcon;
    @BindView(R.id.request_accept_button) TextView acceptButton;
    @BindView(R.id.location_label) TextView locationLabel;
    @BindView(R.id.glympse_request_sent) TextView requestSent;
    @BindView(R.id.divider) View divider;

    public BBMGlympseRequestView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.new_chat_bubble_request_glympse, this);
        // Gives this root view the id R.id.message_view so that it can be looked up by that id
        // from outside. The child views keep their own ids from the layout.
        setId(R.id.message_view);
        // Binding only needs the inflated children, so it still works after the id change above.
        ButterKnife.bind(this);
    }

    public TextView getMessageDate() {
        return messageDate;
    }

    public ImageView getMessageStatusIcon() {
        return messageStatusIcon;
    }

    public TextView getAcceptButton() {
        return acceptButton;
    }

    public TextView getLocationLabel(){
        return locationLabel;
    }

    public TextView getRequestSent(){
        return requestSent;
    }

    public View getDivider() {
        return divider;
    }
}
