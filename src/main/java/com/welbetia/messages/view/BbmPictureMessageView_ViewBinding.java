/*
 * Populates the seven fields of a BbmPictureMessageView from a root view and clears them on
 * unbind. The progress container is fetched as a plain View with no type check. Every other lookup
 * also casts to the field's declared type and throws on a mismatch. A binding holds its target
 * until its single allowed unbind.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.ObservingImageView;

public class BbmPictureMessageView_ViewBinding<T extends BbmPictureMessageView> implements Unbinder {
    protected T target;

    public BbmPictureMessageView_ViewBinding(T target, View view) {
        this.target = target;
        target.BBMPicture = Utils.findRequiredViewAsType(view, R.id.message_picture_attachment, "field 'BBMPicture'", ObservingImageView.class);
        target.requestHD = Utils.findRequiredViewAsType(view, R.id.request_hd, "field 'requestHD'", TextView.class);
        // Only presence is checked here, so any view class under progress_container is accepted.
        target.progressContainer = Utils.findRequiredView(view, R.id.progress_container, "field 'progressContainer'");
        target.progressBar = Utils.findRequiredViewAsType(view, R.id.message_progress, "field 'progressBar'", ProgressBar.class);
        target.statusContainer = Utils.findRequiredViewAsType(view, R.id.date_status_container, "field 'statusContainer'", ViewGroup.class);
        target.pictureMessageDate = Utils.findRequiredViewAsType(view, R.id.picture_message_date, "field 'pictureMessageDate'", TextView.class);
        target.pictureMessageStatus = Utils.findRequiredViewAsType(view, R.id.picture_message_status, "field 'pictureMessageStatus'", ImageView.class);
    }

    @Override // butterknife.Unbinder
    public final void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Nulling every field and then target means this binding no longer keeps the target or its
        // views reachable.
        target.BBMPicture = null;
        target.requestHD = null;
        target.progressContainer = null;
        target.progressBar = null;
        target.statusContainer = null;
        target.pictureMessageDate = null;
        target.pictureMessageStatus = null;
        this.target = null;
    }
}
