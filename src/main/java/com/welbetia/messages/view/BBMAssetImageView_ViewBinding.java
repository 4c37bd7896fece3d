/*
 * Fills the seven view fields of a BBMAssetImageView by looking up each layout id under a source
 * view, and clears them again in unbind. All lookups happen once, in the constructor. The quoted
 * string passed with each lookup names the field for the library's error message when a view is
 * absent. Plain findRequiredView is used where the field type is just View; the typed variant
 * casts to the declared class.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.RoundedObservingImageView;

public class BBMAssetImageView_ViewBinding<T extends BBMAssetImageView> implements Unbinder {
  /**
   * Stays set until unbind; null afterwards means the bindings have already been cleared.
   */
  protected T target;

  public BBMAssetImageView_ViewBinding(T target, View source) {
    this.target = target;

    target.buttonDownload = Utils.findRequiredView(source, R.id.chat_image_not_dowloaded, "field 'buttonDownload'");
    target.buttonReload = Utils.findRequiredView(source, R.id.chat_image_reload, "field 'buttonReload'");
    target.imageThumbnail = Utils.findRequiredViewAsType(source, R.id.chat_image_thumbnail, "field 'imageThumbnail'", RoundedObservingImageView.class);
    target.progressBar = Utils.findRequiredView(source, R.id.infinite_progress, "field 'progressBar'");
    target.statusContainer = Utils.findRequiredViewAsType(source, R.id.date_status_container, "field 'statusContainer'", ViewGroup.class);
    target.pictureMessageStatus = Utils.findRequiredViewAsType(source, R.id.picture_message_status, "field 'pictureMessageStatus'", ImageView.class);
    target.pictureMessageDate = Utils.findRequiredViewAsType(source, R.id.picture_message_date, "field 'pictureMessageDate'", TextView.class);
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // A second unbind fails here instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling each field drops the target's references to its child views.
    target.buttonDownload = null;
    target.buttonReload = null;
    target.imageThumbnail = null;
    target.progressBar = null;
    target.statusContainer = null;
    target.pictureMessageStatus = null;
    target.pictureMessageDate = null;

    this.target = null;
  }
}
