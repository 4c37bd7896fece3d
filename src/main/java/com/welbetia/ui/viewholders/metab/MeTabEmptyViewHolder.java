/*
 * Row holder for a fixed ME tab item whose layout needs no data, so bind ignores the event it is
 * given.
 */
package com.welbetia.ui.viewholders.metab;

import android.view.View;

import com.welbetia.ui.model.UiEvent;

public final class MeTabEmptyViewHolder extends MeTabBaseViewHolder{

  public MeTabEmptyViewHolder(View itemView) {
    super(itemView);
  }

  @Override
  public final void bind(UiEvent o) {
    // Static item; nothing to bind.
  }
}
