/*
 * Binds MediaViewHolder's thumbnail, video-type icon, overlay and checkbox by id, and routes
 * clicks on gallery_root_item to onMediaClick through a DebouncingOnClickListener. unbind reverses
 * this: it nulls the fields, detaches the listener, drops the root view reference and clears the
 * target. Calling unbind again throws IllegalStateException.
 */
package com.welbetia.gallery.ui.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.SquaredImageView;

public class MediaViewHolder_ViewBinding<T extends MediaViewHolder> implements Unbinder {
  protected T target;

  private View rootItemView;

  public MediaViewHolder_ViewBinding(final T target, View source) {
    this.target = target;

    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'thumbnail'", SquaredImageView.class);
    target.iconVideoType = Utils.findRequiredViewAsType(source, R.id.image_video_type, "field 'iconVideoType'", ImageView.class);
    // The overlay field is a plain View, so it uses findRequiredView with no type argument.
    target.overlay = Utils.findRequiredView(source, R.id.image_entry_overlay, "field 'overlay'");
    target.checkBox = Utils.findRequiredViewAsType(source, R.id.image_checkbox, "field 'checkBox'", CheckBox.class);
    View view = Utils.findRequiredView(source, R.id.gallery_root_item, "method 'onMediaClick'");
    rootItemView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onMediaClick(v);
      }
    });
  }

  @Override
  public final void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.thumbnail = null;
    target.iconVideoType = null;
    target.overlay = null;
    target.checkBox = null;

    // Detaching removes the anonymous listener, which captures target, from the root view before
    // the reference to that view is dropped.
    rootItemView.setOnClickListener(null);
    rootItemView = null;

    this.target = null;
  }
}
