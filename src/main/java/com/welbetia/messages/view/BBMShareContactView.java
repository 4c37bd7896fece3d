package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.RoundedObservingImageView;

/**
 * Class representing the BBMShareContactView card bubble.
 */
public class BBMShareContactView extends FrameLayout {

    //Binded to RoundedObservingImageView view
    @BindView(R.id.file_picture)
    RoundedObservingImageView filePicture;

    //Binded to the contact name TextView
    @BindView(R.id.contact_name)
    TextView contactName;

    //Binded to the contact type TextView
    @BindView(R.id.contact_type)
    TextView contactType;

    //Binded to button Divider
    @BindView(R.id.button_divider)
    View buttonDivider;

    //Binded to the 'Add to Contact' TextView
    @BindView(R.id.btn_add_contact)
    TextView addToContact;

    //Binded to "Message' TextView
    @BindView(R.id.btn_message)
    TextView messageButton;

    //Binded to TextView containing the message sent date/status
    @BindView(R.id.message_date)
    TextView messageDate;

    //Binded to message ticks/status ImageView
    @BindView(R.id.message_status)
    ImageView messageStatus;

    //Binded to invitation sent TextView
    @BindView(R.id.invitation_sent)
    TextView invitationSent;

    //Binded to the container for the button add contact action view
    @BindView(R.id.button_container)
    View containerButton;

    //Binded to divider between content and date view
    @BindView(R.id.content_divider)
    View contentDivider;

    //Binded to progress bar
    @BindView(R.id.progressbar)
    ProgressBar progressBar;

    //Binded to 'Cancel' share contact TextView
    @BindView(R.id.cancel_share_contact)
    TextView cancelShareContact;

    /**
     * Inflates new_share_contact_bubble into this view and then binds the fields. The order
     * matters because binding searches the inflated children.
     */
    public BBMShareContactView(Context context) {
        super(context, null, 0);
        LayoutInflater.from(getContext()).inflate(R.layout.new_share_contact_bubble, this);
        // Bind the field annotations with the related views
        ButterKnife.bind(this);
    }

    /**
     * Returns the filePicture field.
     */
    public RoundedObservingImageView getImage() {
        return filePicture;
    }

    public TextView getContactName() {
        return contactName;
    }

    public TextView getContactType() {
        return contactType;
    }

    public View getButtonDivider() {
        return buttonDivider;
    }

    /**
     * Returns addToContact. The getter name follows the btn_add_contact id rather than the field.
     */
    public TextView getBtnAddContact() {
        return addToContact;
    }

    /**
     * Returns messageButton, bound to btn_message.
     */
    public TextView getBtnMessage() {
        return messageButton;
    }

    public TextView getMessageDate() {
        return messageDate;
    }

    public ImageView getMessageStatus() {
        return messageStatus;
    }

    /**
     * Returns the same TextView as getMessageDate, so text or visibility set through either getter
     * shows on one view.
     */
    public TextView getTimedPictureTimeView() {
        return messageDate;
    }

    public TextView getInvitationSent(){
        return invitationSent;
    }

    public View getContainerButton() {
        return containerButton;
    }

    public View getContentDivider() {
        return contentDivider;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getCancelShareContact() {
        return cancelShareContact;
    }
}
