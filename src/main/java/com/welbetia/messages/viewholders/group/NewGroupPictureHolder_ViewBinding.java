/*
 * Wires a click and a long click on the message_picture_attachment view to the holder's
 * onImageClicked and onImageLongClick. unbind removes both listeners and may run only once.
 */
package com.welbetia.messages.viewholders.group;

import android.view.View;

import butterknife.Unbinder;

import com.zennonix.app.R;

public class NewGroupPictureHolder_ViewBinding<T extends NewGroupPictureHolder> implements Unbinder {
  protected T target;

  private View attachmentView;

  public NewGroupPictureHolder_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Throws if the source has no view with this id, naming both handler methods in the message.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.message_picture_attachment, "method 'onImageClicked' and method 'onImageLongClick'");
    attachmentView = view;
    // A debouncing listener, so rapid repeated taps do not call onImageClicked more than once at a
    // time.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.onImageClicked();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public final boolean onLongClick(View p0) {
        return target.onImageLongClick();
      }
    });
  }

  @Override
  public final void unbind() {
    // A second unbind finds target already null and throws, because the listeners were already
    // removed.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    attachmentView.setOnClickListener(null);
    attachmentView.setOnLongClickListener(null);
    attachmentView = null;

    this.target = null;
  }
}
