/*
 * Builds the chat cell for a picture message from view_picture_message: the picture, an HD request
 * label, a progress bar inside its container, and a date and status pair inside a status
 * container. The constructor inflates the layout, gives this view its own id, then binds the seven
 * children through ButterKnife. Callers reach each child through its getter.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.ObservingImageView;

public class BbmPictureMessageView extends FrameLayout {

    /**
     * The field name BBMPicture starts with an uppercase letter; the binding class assigns it by
     * this exact name.
     */
    @BindView(R.id.message_picture_attachment)
    ObservingImageView BBMPicture;

    @BindView(R.id.picture_message_date)
    TextView pictureMessageDate;

    @BindView(R.id.picture_message_status)
    ImageView pictureMessageStatus;

    @BindView(R.id.message_progress)
    ProgressBar progressBar;

    @BindView(R.id.progress_container)
    View progressContainer;

    @BindView(R.id.request_hd)
    TextView requestHD;

    @BindView(R.id.date_status_container)
    ViewGroup statusContainer;

    public BbmPictureMessageView(Context context) {
        this(context, (byte) 0);
    }

    private BbmPictureMessageView(Context context, byte b) {
        this(context, (char) 0);
    }

    private BbmPictureMessageView(Context context, char c) {
        super(context, null, 0);
        LayoutInflater.from(context).inflate(R.layout.view_picture_message, this);
        // Setting the id on the cell lets code that holds a parent find the whole cell by
        // message_picture. It does not affect the lookups that bind performs on the children.
        setId(R.id.message_picture);
        ButterKnife.bind(this);
    }

    public ObservingImageView getBBMPicture() {
        return this.BBMPicture;
    }

    public ProgressBar getProgressBar() {
        return this.progressBar;
    }

    public TextView getRequestHD() {
        return this.requestHD;
    }

    public ViewGroup getStatusContainer() {
        return this.statusContainer;
    }

    public TextView getPictureMessageDate() {
        return this.pictureMessageDate;
    }

    public ImageView getPictureMessageStatus() {
        return this.pictureMessageStatus;
    }

    public View getProgressContainer() {
        return this.progressContainer;
    }
}
