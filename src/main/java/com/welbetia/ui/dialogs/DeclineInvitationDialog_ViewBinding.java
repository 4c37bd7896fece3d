/*
 * Binds DeclineInvitationDialog.clickOption to the three option views under a given root view and
 * undoes this in unbind. The views are required: Utils.findRequiredView throws if any of the ids
 * is missing from source. Clicks go through ButterKnife's DebouncingOnClickListener, which ignores
 * a click that comes right after another one.
 */
package com.welbetia.ui.dialogs;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class DeclineInvitationDialog_ViewBinding<T extends DeclineInvitationDialog> implements Unbinder {
  protected T target;

  /**
   * Each option view is kept so that unbind can detach its listener.
   */
  private View ignoreInvitationView;

  private View blockInvitationView;

  private View markInvitationSpamView;

  /**
   * Each found view gets its own listener, and all three forward to the same clickOption, which
   * tells them apart by id.
   */
  public DeclineInvitationDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ignore_invitation, "method 'clickOption'");
    ignoreInvitationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.clickOption(view);
      }
    });
    view = Utils.findRequiredView(source, R.id.block_invitation, "method 'clickOption'");
    blockInvitationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.clickOption(view);
      }
    });
    view = Utils.findRequiredView(source, R.id.mark_invitation_spam, "method 'clickOption'");
    markInvitationSpamView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.clickOption(view);
      }
    });
  }

  @Override
  public void unbind() {
    // Unbinding works once; a second call finds target null and throws. Clearing the listeners
    // drops the references they hold to target.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    ignoreInvitationView.setOnClickListener(null);
    ignoreInvitationView = null;
    blockInvitationView.setOnClickListener(null);
    blockInvitationView = null;
    markInvitationSpamView.setOnClickListener(null);
    markInvitationSpamView = null;

    this.target = null;
  }
}
