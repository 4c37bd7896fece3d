/*
 * Inflates the file transfer chat bubble layout into itself and binds fifteen views by id. These
 * cover the file details, the transfer status and progress, the message body, date and status, and
 * the decline, accept and cancel controls with their container and divider. Every view is exposed
 * through a getter so that callers can fill in content, toggle visibility and attach click
 * handlers. The class holds no state beyond these bound references.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

public class BBMFileTransferView extends FrameLayout {

    /**
     * The root container is bound like the others and is returned by getRootContainer.
     */
    @BindView(R.id.file_transfer_root_container) LinearLayout rootContainer;
    @BindView(R.id.file_extension) TextView fileExtension;
    @BindView(R.id.transfer_status) ImageView transferStatus;
    @BindView(R.id.file_name) TextView fileName;
    @BindView(R.id.file_size) TextView fileSize;
    @BindView(R.id.message_body) LinkifyTextView messageBody;
    /**
     * A ProgressBar rather than a plain View, so callers can set progress values on it directly.
     */
    @BindView(R.id.progressbar) ProgressBar progressBar;
    @BindView(R.id.message_date) TextView messageDate;
    @BindView(R.id.message_status) ImageView messageStatus;
    /**
     * Decline, accept and cancel are TextViews, so callers can both set their labels and attach
     * listeners.
     */
    @BindView(R.id.decline) TextView decline;
    @BindView(R.id.accept) TextView accept;
    @BindView(R.id.cancel) TextView cancel;
    /**
     * Holds the decline and accept controls, so callers can show or hide them as one unit.
     */
    @BindView(R.id.button_decline_accept_container) LinearLayout buttonContainer;
    @BindView(R.id.file_transfer_button_divider) View buttonDivider;
    @BindView(R.id.title_container) View titleContainer;

    public BBMFileTransferView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.new_file_transfer, this);
        // Runs after inflation; all fifteen ids must exist in the inflated layout, or the required
        // lookups fail.
        ButterKnife.bind(this);
    }

    public TextView getFileExtension(){
        return fileExtension;
    }

    public ImageView getTransferStatus(){
        return transferStatus;
    }

    public TextView getFileName(){
        return fileName;
    }

    public TextView getFileSize(){
        return fileSize;
    }

    public LinkifyTextView getMessageBody(){
        return messageBody;
    }

    public ProgressBar getProgressBar(){
        return progressBar;
    }

    public TextView getMessageDate(){
        return messageDate;
    }

    public ImageView getMessageStatus(){
        return messageStatus;
    }

    public TextView getDecline(){
        return decline;
    }

    public TextView getAccept(){
        return accept;
    }

    public TextView getCancel(){ return cancel; }

    public LinearLayout getButtonContainer(){
        return buttonContainer;
    }

    public LinearLayout getRootContainer(){return rootContainer; }

    public View getButtonDivider(){
        return buttonDivider;
    }

    public View getTitleContainer() {
        return titleContainer;
    }
}
