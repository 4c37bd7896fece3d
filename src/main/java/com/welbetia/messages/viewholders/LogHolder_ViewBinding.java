/*
 * Fills LogHolder's messageBody and messageLogIcon from the inflated layout; the lookup fails if
 * either id is missing or the view is of the wrong type.
 */
package com.welbetia.messages.viewholders;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.InlineImageTextView;

public class LogHolder_ViewBinding<T extends LogHolder> implements Unbinder {
  protected T target;

  public LogHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.messageBody = Utils.findRequiredViewAsType(source, R.id.message_body, "field 'messageBody'", InlineImageTextView.class);
    target.messageLogIcon = Utils.findRequiredViewAsType(source, R.id.message_log_icon, "field 'messageLogIcon'", ImageView.class);
  }

  /**
   * Nulls both view fields on the holder. A second call throws, because target is cleared at the
   * end of the first.
   */
  @Override
  public final void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.messageBody = null;
    target.messageLogIcon = null;

    this.target = null;
  }
}
