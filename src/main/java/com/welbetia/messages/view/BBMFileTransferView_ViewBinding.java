/*
 * Assigns the fifteen view fields of a BBMFileTransferView from ids under a source view, all in
 * the constructor, and sets each one back to null in unbind. The target reference is held only
 * between the two calls, so a null target means the bindings are already cleared. Typed lookups
 * cast to the field's declared class, and plain lookups serve the fields declared as View. Each
 * description string names the field in the library's error if a view is absent.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

public class BBMFileTransferView_ViewBinding<T extends BBMFileTransferView> implements Unbinder {
    /**
     * Set in the constructor and cleared at the end of unbind.
     */
    protected T target;

    public BBMFileTransferView_ViewBinding(T target, View source) {
        this.target = target;

        // The lookup order here does not matter; each field depends only on its own id.
        target.rootContainer = Utils.findRequiredViewAsType(source, R.id.file_transfer_root_container, "field 'rootContainer'", LinearLayout.class);
        target.fileExtension = Utils.findRequiredViewAsType(source, R.id.file_extension, "field 'fileExtension'", TextView.class);
        target.transferStatus = Utils.findRequiredViewAsType(source, R.id.transfer_status, "field 'transferStatus'", ImageView.class);
        target.fileName = Utils.findRequiredViewAsType(source, R.id.file_name, "field 'fileName'", TextView.class);
        target.fileSize = Utils.findRequiredViewAsType(source, R.id.file_size, "field 'fileSize'", TextView.class);
        target.messageBody = Utils.findRequiredViewAsType(source, R.id.message_body, "field 'messageBody'", LinkifyTextView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'progressBar'", ProgressBar.class);
        target.messageDate = Utils.findRequiredViewAsType(source, R.id.message_date, "field 'messageDate'", TextView.class);
        target.messageStatus = Utils.findRequiredViewAsType(source, R.id.message_status, "field 'messageStatus'", ImageView.class);
        target.decline = Utils.findRequiredViewAsType(source, R.id.decline, "field 'decline'", TextView.class);
        target.accept = Utils.findRequiredViewAsType(source, R.id.accept, "field 'accept'", TextView.class);
        target.cancel = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancel'", TextView.class);
        target.buttonContainer = Utils.findRequiredViewAsType(source, R.id.button_decline_accept_container, "field 'buttonContainer'", LinearLayout.class);
        // The divider and title container are declared as plain View, so they use the untyped
        // lookup.
        target.buttonDivider = Utils.findRequiredView(source, R.id.file_transfer_button_divider, "field 'buttonDivider'");
        target.titleContainer = Utils.findRequiredView(source, R.id.title_container, "field 'titleContainer'");
    }

    @Override
    public final void unbind() {
        T target = this.target;
        // A second unbind fails here because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Every field assigned in the constructor is nulled, so the target keeps no view
        // references after unbinding.
        target.rootContainer = null;
        target.fileExtension = null;
        target.transferStatus = null;
        target.fileName = null;
        target.fileSize = null;
        target.messageBody = null;
        target.progressBar = null;
        target.messageDate = null;
        target.messageStatus = null;
        target.decline = null;
        target.accept = null;
        target.cancel = null;
        target.buttonContainer = null;
        target.buttonDivider = null;
        target.titleContainer = null;

        // Cleared last so that any later unbind call is caught by the check above.
        this.target = null;
    }
}
