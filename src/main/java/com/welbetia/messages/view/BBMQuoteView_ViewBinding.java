/*
 * Binds and clears the two LinkifyTextView fields of a BBMQuoteView. Each is found under the
 * source view by id and checked against LinkifyTextView, and IllegalStateException is thrown if
 * either is missing or has another class.
 */
package com.welbetia.messages.view;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.LinkifyTextView;

public class BBMQuoteView_ViewBinding<T extends BBMQuoteView> implements Unbinder {
  protected T target;

  public BBMQuoteView_ViewBinding(T target, View source) {
    this.target = target;

    target.messageContextLabel = Utils.findRequiredViewAsType(source, R.id.message_context_label, "field 'messageContextLabel'", LinkifyTextView.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.username, "field 'userName'", LinkifyTextView.class);
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // Guards against a second unbind(), which would find target already null.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }

    target.messageContextLabel = null;
    target.userName = null;

    this.target = null;
  }
}
