/*
 * Connects AssetImageHolder to its inflated view. It finds the required chat_image_thumbnail view,
 * forwards that view's long clicks to onImageLongClick, and keeps the view so unbind can remove
 * the listener.
 */
package com.welbetia.messages.viewholders;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class AssetImageHolder_ViewBinding<T extends AssetImageHolder> implements Unbinder {
  protected T target;

  private View imageThumbnailView;

  public AssetImageHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.chat_image_thumbnail, "method 'onImageLongClick'");
    imageThumbnailView = view;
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
    // A second unbind throws, because the first sets target to null at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    imageThumbnailView.setOnLongClickListener(null);
    imageThumbnailView = null;

    this.target = null;
  }
}
