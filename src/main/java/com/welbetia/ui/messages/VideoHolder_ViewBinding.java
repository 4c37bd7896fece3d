/*
 * Connects VideoHolder's four content views (progress, thumbnail, duration and caption) to views
 * found by id under the source view, and nulls them on unbind. The status views are bound
 * separately through VideoStatusHolder's own binding.
 */
package com.welbetia.ui.messages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.zennonix.app.R;
import com.welbetia.ui.widget.CircularProgressBar;

public class VideoHolder_ViewBinding<T extends VideoHolder> implements Unbinder {
  protected T target;

  public VideoHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing under source or the view is of another class.
    target.progress = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.message_progress, "field 'progress'", CircularProgressBar.class);
    target.videoThumbnail = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.chat_video_thumbnail, "field 'videoThumbnail'", ImageView.class);
    target.videoDuration = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.chat_video_duration, "field 'videoDuration'", TextView.class);
    target.caption = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.message_body, "field 'caption'", TextView.class);
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.progress = null;
    target.videoThumbnail = null;
    target.videoDuration = null;
    target.caption = null;

    this.target = null;
  }
}
