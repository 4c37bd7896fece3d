/*
 * Binds the thirteen @BindView fields of a BBMShareContactView to children of the source view and
 * clears them in unbind(). The assignments run in a different order from the field declarations,
 * starting with buttonDivider and containerButton. That order only matters for which fields are
 * already set when a lookup fails.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.RoundedObservingImageView;

public class BBMShareContactView_ViewBinding<T extends BBMShareContactView> implements Unbinder {
  protected T target;

  /**
   * If R.id.file_picture were missing, buttonDivider and containerButton would already be set when
   * findRequiredViewAsType throws IllegalStateException, and the remaining eleven fields would
   * stay null.
   */
  public BBMShareContactView_ViewBinding(T target, View source) {
    this.target = target;

    target.buttonDivider = Utils.findRequiredView(source, R.id.button_divider, "field 'buttonDivider'");
    target.containerButton = Utils.findRequiredView(source, R.id.button_container, "field 'containerButton'");
    target.filePicture = Utils.findRequiredViewAsType(source, R.id.file_picture, "field 'filePicture'", RoundedObservingImageView.class);
    target.contactName = Utils.findRequiredViewAsType(source, R.id.contact_name, "field 'contactName'", TextView.class);
    target.contactType = Utils.findRequiredViewAsType(source, R.id.contact_type, "field 'contactType'", TextView.class);
    target.addToContact = Utils.findRequiredViewAsType(source, R.id.btn_add_contact, "field 'addToContact'", TextView.class);
    target.messageButton = Utils.findRequiredViewAsType(source, R.id.btn_message, "field 'messageButton'", TextView.class);
    // The view returns messageDate from two getters, getMessageDate and getTimedPictureTimeView,
    // so both reach this one TextView.
    target.messageDate = Utils.findRequiredViewAsType(source, R.id.message_date, "field 'messageDate'", TextView.class);
    target.messageStatus = Utils.findRequiredViewAsType(source, R.id.message_status, "field 'messageStatus'", ImageView.class);
    target.invitationSent = Utils.findRequiredViewAsType(source, R.id.invitation_sent, "field 'invitationSent'", TextView.class);
    target.contentDivider = Utils.findRequiredView(source, R.id.content_divider, "field 'contentDivider'");
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'progressBar'", ProgressBar.class);
    target.cancelShareContact = Utils.findRequiredViewAsType(source, R.id.cancel_share_contact, "field 'cancelShareContact'", TextView.class);
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // A cleared binding throws on any further unbind().
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    // Clearing the fields leaves the view hierarchy as it was; only the target's getters start
    // returning null.
    target.buttonDivider = null;
    target.containerButton = null;
    target.filePicture = null;
    target.contactName = null;
    target.contactType = null;
    target.addToContact = null;
    target.messageButton = null;
    target.messageDate = null;
    target.messageStatus = null;
    target.invitationSent = null;
    target.contentDivider = null;
    target.progressBar = null;
    target.cancelShareContact = null;

    this.target = null;
  }
}
