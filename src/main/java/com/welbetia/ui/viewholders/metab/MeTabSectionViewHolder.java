/*
 * Section header row for the ME tab. It shows the title of an IntentEvent and, only when that
 * event carries an intent, a show-more text and an arrow; tapping show-more starts the intent. The
 * event from the latest bind is kept so the click handler can read it.
 */
package com.welbetia.ui.viewholders.metab;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennonix.app.R;
import com.welbetia.ui.model.UiEvent;
import com.welbetia.util.UiUtils;

public class MeTabSectionViewHolder extends MeTabBaseViewHolder {

  @BindView(R.id.section_name)
  TextView name;

  @BindView(R.id.show_more)
  TextView showMore;

  @BindView(R.id.arrow)
  ImageView arrow;

  private Context context;
  /**
   * Event from the latest bind; OnClick reads the intent to start from it.
   */
  UiEvent.IntentEvent intentEvent;

  public MeTabSectionViewHolder(View itemView) {
    super(itemView);
    context = itemView.getContext();
    ButterKnife.bind(this, itemView);
  }

  @Override
  public final void bind(UiEvent o) {
    intentEvent = (UiEvent.IntentEvent) o;
    name.setText(intentEvent.title);

    if (intentEvent.getIntent() != null) {
      showMore.setText(intentEvent.message);
      showMore.setVisibility(View.VISIBLE);
      arrow.setVisibility(View.VISIBLE);
      if (UiUtils.isRtl()) {
        // Mirror the arrow once and swap its horizontal padding for right-to-left layouts
        if (!(arrow.getScaleX() < 0.0f)) {
          arrow.setScaleX(-1.0f);
          // From API 17 start and end padding are swapped; older versions swap left and right
          // padding instead.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            arrow.setPaddingRelative(arrow.getPaddingEnd(), arrow.getPaddingTop(), arrow.getPaddingStart(),
                arrow.getPaddingBottom());
          } else {
            arrow.setPadding(arrow.getPaddingRight(), arrow.getPaddingTop(), arrow.getPaddingLeft(),
                arrow.getPaddingBottom());
          }
        }
      }
    } else {
      // Without an intent, show-more and the arrow are both hidden, so the row offers nothing to
      // tap.
      showMore.setVisibility(View.GONE);
      arrow.setVisibility(View.GONE);
    }
  }

  @OnClick(R.id.show_more)
  public void OnClick() {
    // Guards the start call, so only an event that has an intent launches anything.
    if (intentEvent.getIntent() != null) {
      context.startActivity(intentEvent.getIntent());
    }
  }
}
