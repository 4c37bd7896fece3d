/*
 * Assigns the twelve @BindView fields of a BBMRequestHdView from its inflated children and clears
 * them again in unbind(). The constructor runs from ButterKnife.bind in the view's constructor,
 * after new_request_hd has been inflated, so the ids are looked up in that subtree. The target
 * reference is held only until unbind().
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.AdaptableCornerObservingImageView;

public class BBMRequestHdView_ViewBinding<T extends BBMRequestHdView> implements Unbinder {
  protected T target;

  /**
   * Lookups follow the field declaration order. The first absent or wrongly typed id throws
   * IllegalStateException and leaves the earlier fields set: without R.id.file_picture, the first
   * seven fields are assigned and filePicture onward stay null.
   */
  public BBMRequestHdView_ViewBinding(T target, View source) {
    this.target = target;

    target.textMessageFile = Utils.findRequiredViewAsType(source, R.id.message_file, "field 'textMessageFile'", TextView.class);
    target.buttonDivider = Utils.findRequiredView(source, R.id.button_divider, "field 'buttonDivider'");
    target.containerButton = Utils.findRequiredView(source, R.id.button_container, "field 'containerButton'");
    target.btnAccept = Utils.findRequiredViewAsType(source, R.id.btn_accept, "field 'btnAccept'", TextView.class);
    target.fileDescription = Utils.findRequiredViewAsType(source, R.id.file_description, "field 'fileDescription'", TextView.class);
    target.btnDecline = Utils.findRequiredViewAsType(source, R.id.btn_decline, "field 'btnDecline'", TextView.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", TextView.class);
    // The check is against the custom image class, so a plain ImageView under this id fails it.
    target.filePicture = Utils.findRequiredViewAsType(source, R.id.file_picture, "field 'filePicture'", AdaptableCornerObservingImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.message_progress, "field 'progressBar'", ProgressBar.class);
    target.buttonCancelContainer = Utils.findRequiredView(source, R.id.button_cancel_container, "field 'buttonCancelContainer'");
    target.messageDate = Utils.findRequiredViewAsType(source, R.id.message_date, "field 'messageDate'", TextView.class);
    target.containerDateProgressBar = Utils.findRequiredView(source, R.id.progress_bar_date_container, "field 'containerDateProgressBar'");
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // A repeated unbind() throws rather than clearing an already cleared view.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    target.textMessageFile = null;
    target.buttonDivider = null;
    target.containerButton = null;
    target.btnAccept = null;
    target.fileDescription = null;
    target.btnDecline = null;
    target.btnCancel = null;
    target.filePicture = null;
    target.progressBar = null;
    target.buttonCancelContainer = null;
    target.messageDate = null;
    target.containerDateProgressBar = null;

    this.target = null;
  }
}
