/*
 * Assigns and clears the seven bound fields of a BBMSharedUrlView. The source passed in must
 * already hold all seven ids, because nothing in the view's constructor creates them.
 */
package com.welbetia.messages.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

public class BBMSharedUrlView_ViewBinding<T extends BBMSharedUrlView> implements Unbinder {
  protected T target;

  public BBMSharedUrlView_ViewBinding(T target, View source) {
    this.target = target;

    // message_body must be a LinkifyTextView, not just a TextView, or the typed lookup throws.
    target.messageBody = Utils.findRequiredViewAsType(source, R.id.message_body, "field 'messageBody'", LinkifyTextView.class);
    target.contextPhoto = Utils.findRequiredViewAsType(source, R.id.message_context_photo, "field 'contextPhoto'", ImageView.class);
    target.label = Utils.findRequiredViewAsType(source, R.id.message_context_label, "field 'label'", TextView.class);
    target.subLabel = Utils.findRequiredViewAsType(source, R.id.message_context_sublabel, "field 'subLabel'", TextView.class);
    // The divider is a plain View, so it is found without a type check.
    target.divider = Utils.findRequiredView(source, R.id.message_context_divider, "field 'divider'");
    target.messageDate = Utils.findRequiredViewAsType(source, R.id.message_date, "field 'messageDate'", TextView.class);
    target.messageStatus = Utils.findRequiredViewAsType(source, R.id.message_status, "field 'messageStatus'", ImageView.class);
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // unbind() works once; a second call sees the null target and throws IllegalStateException.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    target.messageBody = null;
    target.contextPhoto = null;
    target.label = null;
    target.subLabel = null;
    target.divider = null;
    target.messageDate = null;
    target.messageStatus = null;

    this.target = null;
  }
}
