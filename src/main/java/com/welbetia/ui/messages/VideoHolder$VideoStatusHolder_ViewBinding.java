/*
 * Connects VideoHolder.VideoStatusHolder's six status views to views found by id under the source
 * view, and nulls them on unbind. These are the same six views VideoStatusHolder then registers in
 * its visibility group.
 */
package com.welbetia.ui.messages;

import android.view.View;

import butterknife.Unbinder;

import com.zennonix.app.R;

public class VideoHolder$VideoStatusHolder_ViewBinding<T extends VideoHolder.VideoStatusHolder> implements Unbinder {
  protected T target;

  public VideoHolder$VideoStatusHolder_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredView throws if an id is missing under source, so the bubble layout must contain
    // all six status views.
    target.error = butterknife.internal.Utils.findRequiredView(source, R.id.chat_video_error, "field 'error'");
    target.play = butterknife.internal.Utils.findRequiredView(source, R.id.chat_video_play, "field 'play'");
    target.imgNotDownloaded = butterknife.internal.Utils.findRequiredView(source, R.id.chat_video_not_downloaded, "field 'imgNotDownloaded'");
    target.reload = butterknife.internal.Utils.findRequiredView(source, R.id.chat_video_reload, "field 'reload'");
    target.progressFileTransferLayout = butterknife.internal.Utils.findRequiredView(source, R.id.progress_file_transfer_layout, "field 'progressFileTransferLayout'");
    target.infiniteProgress = butterknife.internal.Utils.findRequiredView(source, R.id.infinite_progress, "field 'infiniteProgress'");
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // A second unbind finds target null and throws rather than clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.error = null;
    target.play = null;
    target.imgNotDownloaded = null;
    target.reload = null;
    target.progressFileTransferLayout = null;
    target.infiniteProgress = null;

    this.target = null;
  }
}
