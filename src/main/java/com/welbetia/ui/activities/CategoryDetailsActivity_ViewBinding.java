/*
 * Generated ButterKnife binder: the constructor looks up each required view in source and assigns
 * it to the matching field of the activity. unbind nulls those fields and can run only once.
 */
package com.welbetia.ui.activities;

import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zennonix.app.R;

public class CategoryDetailsActivity_ViewBinding<T extends CategoryDetailsActivity> implements Unbinder {
  protected T target;

  public CategoryDetailsActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is missing or the view has the wrong type; the quoted
    // field name is used in that error message.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.main_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mMembersTitle = Utils.findRequiredViewAsType(source, R.id.category_member_title, "field 'mMembersTitle'", TextView.class);
    target.mCategoryName = Utils.findRequiredViewAsType(source, R.id.category_name, "field 'mCategoryName'", EditText.class);
    target.mTextInputLayout = Utils.findRequiredViewAsType(source, R.id.text_input_layout, "field 'mTextInputLayout'", TextInputLayout.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.category_member_list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind call throws, because target was already cleared to null on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mMembersTitle = null;
    target.mCategoryName = null;
    target.mTextInputLayout = null;
    target.mRecyclerView = null;
  }
}
