/*
 * Connects a GroupVideoHolder's ten view fields to views found by id under the given source view,
 * and later clears them. The constructor does the lookup once; unbind nulls the same fields and
 * then its own target, so a second unbind throws IllegalStateException instead of clearing again.
 */
package com.welbetia.ui.messages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.zennonix.app.R;
import com.welbetia.ui.widget.CircularProgressBar;

public class GroupVideoHolder_ViewBinding<T extends GroupVideoHolder> implements Unbinder {
  protected T target;

  public GroupVideoHolder_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is absent under source or the view is not of the
    // given class; the quoted string names the field in that error.
    target.progress = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.message_progress, "field 'progress'", CircularProgressBar.class);
    target.videoThumbnail = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.chat_video_thumbnail, "field 'videoThumbnail'", ImageView.class);
    target.videoDuration = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.chat_video_duration, "field 'videoDuration'", TextView.class);
    target.caption = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.message_body, "field 'caption'", TextView.class);
    // The status views are typed as plain View, so only their presence is checked, not their
    // class.
    target.error = butterknife.internal.Utils.findRequiredView(source, R.id.chat_video_error, "field 'error'");
    target.play = butterknife.internal.Utils.findRequiredView(source, R.id.chat_video_play, "field 'play'");
    target.reload = butterknife.internal.Utils.findRequiredView(source, R.id.chat_video_reload, "field 'reload'");
    target.imgNotDownloaded = butterknife.internal.Utils.findRequiredView(source, R.id.chat_video_not_downloaded, "field 'imgNotDownloaded'");
    target.progressFileTransferLayout = butterknife.internal.Utils.findRequiredView(source, R.id.progress_file_transfer_layout, "field 'progressFileTransferLayout'");
    target.infiniteProgress = butterknife.internal.Utils.findRequiredView(source, R.id.infinite_progress, "field 'infiniteProgress'");
  }

  @Override
  public final void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.progress = null;
    target.videoThumbnail = null;
    target.videoDuration = null;
    target.caption = null;
    target.error = null;
    target.play = null;
    target.reload = null;
    target.imgNotDownloaded = null;
    target.progressFileTransferLayout = null;
    target.infiniteProgress = null;

    // Clearing target is what marks the binding as spent for the check above.
    this.target = null;
  }
}
