/*
 * Row holder for a static item that opens NewChannelActivity when its create layout is tapped;
 * bind leaves the row unchanged.
 */
package com.welbetia.ui.viewholders.metab;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennonix.app.R;
import com.welbetia.ui.activities.NewChannelActivity;
import com.welbetia.ui.model.UiEvent;

public class MeTabMyChannelCreateViewHolder extends MeTabBaseViewHolder {

  /**
   * Taken from the row view in the constructor and used later to start the activity on click.
   */
  private Context context;

  public MeTabMyChannelCreateViewHolder(View itemView) {
    super(itemView);
    ButterKnife.bind(this, itemView);
    context = itemView.getContext();
  }

  @Override
  public final void bind(UiEvent o) {
    // Static item; nothing to bind.
  }


  /**
   * Hooked up by ButterKnife.bind in the constructor; starts the activity with no extras or flags.
   */
  @OnClick(R.id.mychannel_create_layout)
  public void onClick() {
    final Intent intent = new Intent(context, NewChannelActivity.class);
    context.startActivity(intent);
  }
}
