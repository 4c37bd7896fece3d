/*
 * Settings row built from a ProfileEvent's menu item. It shows the title, an icon resource, and a
 * badge that is visible only when the item is enabled. On tap the owning fragment starts the
 * item's intent for a result.
 */
package com.welbetia.ui.viewholders.metab;

import android.content.Intent;
import android.support.v4.app.Fragment;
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

import java.lang.ref.WeakReference;

public class MeTabSettingViewHolder extends MeTabBaseViewHolder {

  @BindView(R.id.setting_name)
  TextView name;

  @BindView(R.id.setting_icon)
  ImageView icon;

  @BindView(R.id.setting_exclamation)
  BadgeTextView mMark;

  /**
   * Weak, so the holder does not keep the fragment alive; once the fragment is collected, taps do
   * nothing.
   */
  private final WeakReference<Fragment> activityRef;

  /**
   * Replaced on each bind; a null intent makes the row ignore taps.
   */
  private Intent intent;

  public MeTabSettingViewHolder(View itemView, Fragment fragment) {
    super(itemView);
    ButterKnife.bind(this, itemView);
    activityRef = new WeakReference<>(fragment);
  }

  @OnClick(R.id.setting_layout)
  public void click(View view) {
    Fragment activity = activityRef.get();
    if (intent != null && activity != null) {
      activity.startActivityForResult(intent, 789);
    }
  }

  @Override
  public final void bind(UiEvent o) {
    final UiEvent.ProfileEvent event = (UiEvent.ProfileEvent) o;
    final StickerPickerState.MenuItem item = event.profile;
    name.setText(item.title);
    // item.id is passed straight to setImageResource as a drawable resource id.
    icon.setImageResource(item.id);
    mMark.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
    intent = item.intent;
  }
}
