/*
 * Wires a long click on the chat_image_thumbnail view, found under the bound source, to the
 * holder's onImageLongClick. unbind removes that listener and may run only once; a second call
 * throws IllegalStateException.
 */
package com.welbetia.messages.viewholders.group;

import android.view.View;

import butterknife.Unbinder;

import com.zennonix.app.R;

public class GroupAssetImageHolder_ViewBinding<T extends GroupAssetImageHolder> implements Unbinder {
  protected T target;

  private View thumbnailView;

  public GroupAssetImageHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Throws if the source has no view with this id, naming the handler method in the message.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.chat_image_thumbnail, "method 'onImageLongClick'");
    thumbnailView = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public final boolean onLongClick(View p0) {
        return target.onImageLongClick();
      }
    });
  }

  @Override
  public final void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    thumbnailView.setOnLongClickListener(null);
    thumbnailView = null;

    this.target = null;
  }
}
