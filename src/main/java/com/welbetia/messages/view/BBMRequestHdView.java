package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.AdaptableCornerObservingImageView;

/**
 * Bubble with accept, decline and cancel actions, a picture, a progress bar and a date, inflated
 * from new_request_hd.
 */
public class BBMRequestHdView extends FrameLayout {

    //Binded to text message file TextView
    @BindView(R.id.message_file)
    TextView textMessageFile;

    //Binded to button divider view
    @BindView(R.id.button_divider)
    View buttonDivider;

    //Binded to the button Accept decline action view
    @BindView(R.id.button_container)
    View containerButton;

    //Binded to accept button TextView
    @BindView(R.id.btn_accept)
    TextView btnAccept;

    //Binded to file description TextView
    @BindView(R.id.file_description)
    TextView fileDescription;

    //Binded to Decline TextView
    @BindView(R.id.btn_decline)
    TextView btnDecline;

    //Binded to Cancel TextView
    @BindView(R.id.btn_cancel)
    TextView btnCancel;

    //Binded to file picture ImageView
    @BindView(R.id.file_picture)
    AdaptableCornerObservingImageView filePicture;

    //Binded to message progress ProgressBar
    @BindView(R.id.message_progress)
    ProgressBar progressBar;

    //Binded to the button cancel action view
    @BindView(R.id.button_cancel_container)
    View buttonCancelContainer;

    //Binded to TextView containing the message sent date/status
    @BindView(R.id.message_date)
    TextView messageDate;

    //Binded to message date and progress bar container View
    @BindView(R.id.progress_bar_date_container)
    View containerDateProgressBar;

    /**
     * Inflating attaches the layout's children to this view. ButterKnife.bind after it finds the
     * ids there, so the two calls must stay in this order.
     */
    public BBMRequestHdView(Context context) {
        super(context, null, 0);
        LayoutInflater.from(context).inflate(R.layout.new_request_hd, this);
        // Bind the field annotations with the related views
        ButterKnife.bind(this);
    }

    /**
     * Returns the filePicture field, although the getter name differs from the field name.
     */
    public AdaptableCornerObservingImageView getImage() {
        return filePicture;
    }

    public TextView getTextMessageFile() {
        return textMessageFile;
    }

    public TextView getBtnAccept() {
        return btnAccept;
    }

    public TextView getBtnDecline() {
        return btnDecline;
    }

    public View getContainerButton() {
        return containerButton;
    }

    /**
     * This is the message_progress view, not the progressbar id used by the video and contact
     * bubbles.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getFileDescription() {
        return fileDescription;
    }

    public View getButtonDivider() {
        return buttonDivider;
    }

    public TextView getBtnCancel() {
        return btnCancel;
    }

    public View getButtonCancelContainer() {
        return buttonCancelContainer;
    }

    public TextView getMessageDate() {
        return messageDate;
    }

    public View getContainerDateProgressBar() {
        return containerDateProgressBar;
    }
}
