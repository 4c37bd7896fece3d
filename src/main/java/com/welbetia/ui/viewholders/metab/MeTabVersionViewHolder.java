/*
 * Row that shows the app's version string, formatted from the app singleton's version name into
 * R.string.version on every bind. Tapping it copies the shown text to the clipboard and confirms
 * with a toast.
 */
package com.welbetia.ui.viewholders.metab;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.zennonix.app.R;
import com.welbetia.ui.model.UiEvent;
import com.welbetia.util.UiUtils;

public class MeTabVersionViewHolder extends MeTabBaseViewHolder {
  @BindView(R.id.version_name)
  TextView name;

  @Override
  public final void bind(UiEvent o) {
    Resources res = name.getContext().getResources();
    String versionName = Alaska.getInstance().getVersionName();
    name.setText(res.getString(R.string.version, versionName));
  }

  public MeTabVersionViewHolder(View itemView) {
    super(itemView);
    ButterKnife.bind(this, itemView);
  }

  @OnClick(R.id.version_name)
  public void click(View view) {
    Context context = view.getContext();
    // The toast needs an Activity here; any other context only logs a warning and copies nothing.
    if (context instanceof Activity) {
      Activity activity = (Activity) view.getContext();
      // Copies the text as displayed after formatting, not just the raw version name.
      ClipData clip = ClipData.newPlainText("version", name.getText());
      UiUtils.copyToClipboard(context, clip);
      Resources res = view.getResources();
      UiUtils.showToast(activity, res.getString(R.string.version_copied));
    } else {
      AppLogger.logWarning("MeTabVersionViewHolder: can't copy version");
    }
  }
}
