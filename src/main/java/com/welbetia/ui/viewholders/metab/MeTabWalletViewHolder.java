/*
 * Wallet row in the ME tab. It uses the setting-row view ids and shows a label from an
 * ItemSelectedEvent's item id, with a fixed wallet icon and no badge. Taps are reported to a
 * WalletListener.
 */
package com.welbetia.ui.viewholders.metab;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennonix.app.R;
import com.welbetia.ui.model.UiEvent;
import com.welbetia.ui.picker.StickerPickerState;
import com.welbetia.ui.views.BadgeTextView;

public class MeTabWalletViewHolder extends MeTabBaseViewHolder {

  @BindView(R.id.setting_name)
  TextView name;

  @BindView(R.id.setting_icon)
  ImageView icon;

  @BindView(R.id.setting_exclamation)
  BadgeTextView mMark;

  /**
   * May be null; taps are then ignored.
   */
  WalletListener listener;

  public MeTabWalletViewHolder(View itemView, WalletListener listener) {
    super(itemView);
    ButterKnife.bind(this, itemView);
    this.listener = listener;
  }

  @Override
  public final void bind(UiEvent o) {
    final UiEvent.ItemSelectedEvent event = (UiEvent.ItemSelectedEvent) o;
    final StickerPickerState.SelectedPack item = event.item;
    name.setText(item.id);
    icon.setImageResource(R.drawable.ic_settings_wallet);
    mMark.setVisibility(View.GONE);
  }

  @OnClick(R.id.setting_layout)
  public void onClick() {
    if (listener != null) {
      listener.onWalletClicked();
    }
  }

  /**
   * Implemented by the code that builds the row, to react to wallet taps.
   */
  public interface WalletListener {
    void onWalletClicked();
  }
}
