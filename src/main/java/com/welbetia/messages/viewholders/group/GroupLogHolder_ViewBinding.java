/*
 * Fills the GroupLogHolder's three view fields from the inflated source by id and checks each
 * one's type. unbind nulls those fields and may run only once.
 */
package com.welbetia.messages.viewholders.group;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import com.zennonix.app.R;
import com.welbetia.ui.InlineImageTextView;

public class GroupLogHolder_ViewBinding<T extends GroupLogHolder> implements Unbinder {
  protected T target;

  public GroupLogHolder_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has a different class, naming the field
    // in the message.
    target.messageBody = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.message_body, "field 'messageBody'", InlineImageTextView.class);
    target.messageLogIcon = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.message_log_icon, "field 'messageLogIcon'", ImageView.class);
    target.chatLogContainer = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.chat_log_container, "field 'chatLogContainer'", LinearLayout.class);
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.messageBody = null;
    target.messageLogIcon = null;
    target.chatLogContainer = null;

    this.target = null;
  }
}
