/*
 * Connects NewChannelServicePictureHolder to message_channel_picture in its view. Clicks go,
 * debounced, to onImageClicked with the clicked view, and long clicks go to onImageLongClick,
 * whose true result consumes the press. The view is kept so unbind can remove both listeners.
 */
package com.welbetia.messages.viewholders;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class NewChannelServicePictureHolder_ViewBinding<T extends NewChannelServicePictureHolder> implements Unbinder {
  protected T target;

  private View channelPictureView;

  public NewChannelServicePictureHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.message_channel_picture, "method 'onImageClicked' and method 'onImageLongClick'");
    channelPictureView = view;
    // ButterKnife's debouncing listener drops extra clicks until its posted re-enable runs, so a
    // quick double tap starts the gallery once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageClicked(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.onImageLongClick();
      }
    });
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // A second unbind throws, because the first sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    channelPictureView.setOnClickListener(null);
    channelPictureView.setOnLongClickListener(null);
    channelPictureView = null;

    this.target = null;
  }
}
