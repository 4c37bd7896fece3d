/*
 * Fills and clears the package-private @BindView fields of a BBMNewShareVideoView, which sits in
 * the same package. ButterKnife.bind on the view finds this class by its name and runs its
 * constructor with the view as both target and source. unbind() later drops all sixteen
 * references. The binding holds its target only until unbind(), so one instance serves one bind
 * and one unbind.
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
import com.welbetia.ui.RoundedObservingImageView;

public class BBMNewShareVideoView_ViewBinding<T extends BBMNewShareVideoView> implements Unbinder {
  protected T target;

  /**
   * Looks each id up under source, in the order written. findRequiredView throws
   * IllegalStateException when an id is absent, naming the field from the description string, and
   * findRequiredViewAsType also throws when the view has another class. A failure part way leaves
   * the earlier fields assigned: a missing R.id.progressbar leaves the first seven fields set and
   * the rest untouched.
   */
  public BBMNewShareVideoView_ViewBinding(T target, View source) {
    this.target = target;

    // Fields typed as plain View use findRequiredView, which does no class check.
    target.videoSharingProgressingView = Utils.findRequiredView(source, R.id.video_sharing_progressing_view, "field 'videoSharingProgressingView'");
    target.smallVideoThumbnail = Utils.findRequiredViewAsType(source, R.id.small_video_thumbnail, "field 'smallVideoThumbnail'", RoundedObservingImageView.class);
    target.largeVideoThumbnail = Utils.findRequiredViewAsType(source, R.id.large_video_thumbnail, "field 'largeVideoThumbnail'", RoundedObservingImageView.class);
    target.videoSharingCompletedView = Utils.findRequiredView(source, R.id.video_sharing_completed_view, "field 'videoSharingCompletedView'");
    target.buttonPlay = Utils.findRequiredView(source, R.id.chat_video_play, "field 'buttonPlay'");
    target.videoTitle = Utils.findRequiredViewAsType(source, R.id.video_title, "field 'videoTitle'", TextView.class);
    target.videoSizeInfo = Utils.findRequiredViewAsType(source, R.id.size_info, "field 'videoSizeInfo'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'progressBar'", ProgressBar.class);
    target.messageDate = Utils.findRequiredViewAsType(source, R.id.message_date, "field 'messageDate'", TextView.class);
    target.messageStatus = Utils.findRequiredViewAsType(source, R.id.message_status, "field 'messageStatus'", ImageView.class);
    target.videoSharingStatus = Utils.findRequiredViewAsType(source, R.id.video_sharing_status, "field 'videoSharingStatus'", TextView.class);
    target.buttonDivider = Utils.findRequiredView(source, R.id.button_divider, "field 'buttonDivider'");
    target.accept = Utils.findRequiredViewAsType(source, R.id.accept, "field 'accept'", TextView.class);
    target.decline = Utils.findRequiredViewAsType(source, R.id.decline, "field 'decline'", TextView.class);
    target.cancel = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancel'", TextView.class);
    target.buttonContainer = Utils.findRequiredViewAsType(source, R.id.button_decline_accept_container, "field 'buttonContainer'", LinearLayout.class);
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // A second unbind() finds target already null and throws instead of clearing twice.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    // Only the references are cleared. The child views stay attached to the hierarchy, and the
    // view's getters return null from here on.
    target.videoSharingProgressingView = null;
    target.smallVideoThumbnail = null;
    target.largeVideoThumbnail = null;
    target.videoSharingCompletedView = null;
    target.buttonPlay = null;
    target.videoTitle = null;
    target.videoSizeInfo = null;
    target.progressBar = null;
    target.messageDate = null;
    target.messageStatus = null;
    target.videoSharingStatus = null;
    target.buttonDivider = null;
    target.accept = null;
    target.decline = null;
    target.cancel = null;
    target.buttonContainer = null;

    this.target = null;
  }
}
