/*
 * Common base for ME tab list rows; each subclass wraps one row view and fills it from a UiEvent
 * of type T through bind.
 */
package com.welbetia.ui.viewholders.metab;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welbetia.ui.model.UiEvent;

/**
 * For any item of ME tab recyclerview
 */
public abstract class MeTabBaseViewHolder<T extends UiEvent> extends RecyclerView.ViewHolder {

  public MeTabBaseViewHolder(View itemView) {
    super(itemView);
  }

  public abstract void bind(T o);
}
