/*
 * Wires CategoryListActivity's empty view and toolbar from a source view, failing if either is
 * missing, and nulls them again on unbind.
 */
package com.welbetia.ui.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;

import com.zennonix.app.R;

public class CategoryListActivity_ViewBinding<T extends CategoryListActivity> implements Unbinder {
  protected T target;

  public CategoryListActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mEmptyView = butterknife.internal.Utils.findRequiredView(source, R.id.category_empty_view, "field 'mEmptyView'");
    target.mToolbar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.main_toolbar, "field 'mToolbar'", Toolbar.class);
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // A second unbind throws, because target is nulled at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mEmptyView = null;
    target.mToolbar = null;

    this.target = null;
  }
}
