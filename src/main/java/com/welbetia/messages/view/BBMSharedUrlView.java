package com.welbetia.messages.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

/**
 * Custom chat shared url view layout.
 * This layout contains the message body and the url preview data.
 */

public class BBMSharedUrlView extends FrameLayout {

    //Binded to url message body
    @BindView(R.id.message_body)
    LinkifyTextView messageBody;

    //Binded to the thumbnail of the url
    @BindView(R.id.message_context_photo)
    ImageView contextPhoto;

    //Binded to the url title in the html page
    @BindView(R.id.message_context_label)
    TextView label;

    //Binded to the url sub label extracted from the html page
    @BindView(R.id.message_context_sublabel)
    TextView subLabel;

    //Binded to the divider between the url text and image
    @BindView(R.id.message_context_divider)
    View divider;

    //Binded to TextView containing the message sent date/status
    @BindView(R.id.message_date)
    TextView messageDate;

    //Binded to message ticks/status ImageView
    @BindView(R.id.message_status)
    ImageView messageStatus;

    /**
     * Getters hand out the bound view objects themselves, so callers change the views held here.
     */
    public LinkifyTextView getMessageBody() {
        return messageBody;
    }

    public ImageView getContextPhoto() {
        return contextPhoto;
    }

    public TextView getLabel() {
        return label;
    }

    public TextView getSubLabel() {
        return subLabel;
    }

    public View getDivider() {
        return divider;
    }

    public TextView getMessageDate() {
        return messageDate;
    }

    public ImageView getMessageStatus() {
        return messageStatus;
    }

    /**
     * Neither inflates a layout nor binds the fields. The getters return null until a
     * BBMSharedUrlView_ViewBinding assigns them.
     */
    protected BBMSharedUrlView(Context context) {
        super(context);
    }
}
