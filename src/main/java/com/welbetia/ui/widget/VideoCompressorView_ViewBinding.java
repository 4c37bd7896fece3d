/*
 * Assigns the six view fields of a VideoCompressorView from a source view by resource id, casting
 * each one to its field's type, and unbind() sets those same fields back to null and forgets the
 * target.
 */
package com.welbetia.ui.widget;

import butterknife.internal.Utils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import com.zennonix.app.R;
import com.welbetia.thirdparty.android.widget.BbmVideoView;
import com.welbetia.ui.widget.framerangebar.FrameRangeBar;

public class VideoCompressorView_ViewBinding<T extends VideoCompressorView> implements Unbinder {
  protected T target;

  public VideoCompressorView_ViewBinding(T target, View source) {
    this.target = target;

    // frameProgress is declared as a plain View, so it is looked up without a type cast, unlike
    // the five fields below.
    target.frameProgress = Utils.findRequiredView(source, R.id.show_frame_progress, "field 'frameProgress'");
    target.videoPreview = Utils.findRequiredViewAsType(source, R.id.video_preview, "field 'videoPreview'", BbmVideoView.class);
    target.frameRangeBar = Utils.findRequiredViewAsType(source, R.id.frame_bar, "field 'frameRangeBar'", FrameRangeBar.class);
    target.playVideoButton = Utils.findRequiredViewAsType(source, R.id.preview_video_section, "field 'playVideoButton'", ImageView.class);
    target.framePreview = Utils.findRequiredViewAsType(source, R.id.container_frame_preview, "field 'framePreview'", LinearLayout.class);
    target.videoInfo = Utils.findRequiredViewAsType(source, R.id.video_info, "field 'videoInfo'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind() call finds the target already null and throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.frameProgress = null;
    target.videoPreview = null;
    target.frameRangeBar = null;
    target.playVideoButton = null;
    target.framePreview = null;
    target.videoInfo = null;

    // Clearing the target is what makes any later unbind() call throw.
    this.target = null;
  }
}
