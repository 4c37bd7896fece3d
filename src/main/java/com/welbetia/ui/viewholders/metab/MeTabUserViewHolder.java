/*
 * Row for a contact: avatar, display name and a status line. A tap anywhere on the user layout
 * opens ViewProfileActivity.
 */
package com.welbetia.ui.viewholders.metab;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennonix.app.R;
import com.welbetia.model.Contact2;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.activities.ViewProfileActivity;
import com.welbetia.ui.model.UiEvent;
import com.welbetia.util.UiUtils;

public class MeTabUserViewHolder extends MeTabBaseViewHolder {

  @BindView(R.id.user_avatar)
  AvatarView avatar;

  @BindView(R.id.user_name)
  TextView name;

  @BindView(R.id.user_status)
  TextView status;

  @BindView(R.id.arrow)
  ImageView arrow;

  public MeTabUserViewHolder(View itemView) {
    super(itemView);
    ButterKnife.bind(this, itemView);

    // In right-to-left layouts the arrow is mirrored once, here in the constructor; bind never
    // changes it.
    if(UiUtils.isRtl()) {
      arrow.setScaleX(-1);
    }
  }

  @OnClick(R.id.user_layout)
  public void click(View view) {
    // No extras are added, so the profile screen receives only the launching context.
    final Intent intent = new Intent(view.getContext(), ViewProfileActivity.class);
    view.getContext().startActivity(intent);
  }

  @Override
  public final void bind(UiEvent o) {
    final UiEvent.ContactEvent event = (UiEvent.ContactEvent) o;
    Contact2 contact = event.contact;
    // The avatar gets the contact before the null check, so it is set even when the contact is
    // null.
    avatar.setContent(contact);
    if (contact != null) {
      name.setText(contact.displayName);
      // When statusMessage is empty, the status field is shown instead.
      if (contact.statusMessage.equals("")) {
        status.setText(contact.status);
      } else {
        status.setText(contact.statusMessage);
      }
    }
  }
}
