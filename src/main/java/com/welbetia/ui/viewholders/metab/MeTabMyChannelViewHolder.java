/*
 * Row holder that shows one channel from a ConversationEvent: its name, an avatar loaded through
 * ImageLoader or a default icon, and a tap that opens OwnedChannelLobbyActivity. The caller
 * supplies the image loader, and the views are bound once in the constructor. bind can then run
 * many times as the row is recycled for other channels.
 */
package com.welbetia.ui.viewholders.metab;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.model.Channel;
import com.welbetia.ui.ObservingImageView;
import com.welbetia.ui.activities.OwnedChannelLobbyActivity;
import com.welbetia.ui.model.UiEvent;
import com.welbetia.util.StringUtils;
import com.welbetia.util.image.ImageLoader;

public class MeTabMyChannelViewHolder extends MeTabBaseViewHolder {

  @BindView(R.id.mychannel_name)
  TextView name;

  @BindView(R.id.mychannel_icon)
  ObservingImageView icon;

  private final ImageLoader imageLoader;

  public MeTabMyChannelViewHolder(View itemView, ImageLoader imageLoader) {
    super(itemView);
    this.imageLoader = imageLoader;
    ButterKnife.bind(this, itemView);

    icon.setLimitedLengthAnimation(false);
  }

  @Override
  public final void bind(UiEvent o) {
    UiEvent.ConversationEvent data = (UiEvent.ConversationEvent)o;
    // Clears any image left from the channel this recycled row showed before, so it cannot appear
    // under the new name.
    ImageLoader.clear(icon);
    final Channel channel = data.conversation;
    // Incomplete channel data blanks the name and removes the click listener, so a recycled row
    // cannot open the previous channel.
    if (channel == null || channel.uri == null || channel.name == null) {
      name.setText("");
      itemView.setOnClickListener(null);
      return;
    }

    name.setText(channel.name);
    if (!StringUtils.isEmpty(channel.avatar)) {
      imageLoader.loadImage(channel.avatar, icon);
    } else {
      icon.setObservableImage(R.drawable.default_channel);
    }
    // Channels whose role is Created are fully opaque; any other role is drawn at 70% opacity.
    icon.setAlpha(channel.role == Channel.Role.Created ? 1.0f : 0.7f);

    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        final Intent intent = new Intent(name.getContext(), OwnedChannelLobbyActivity.class);
        intent.putExtra("bbm_channel_uri", channel.uri);
        // NEW_TASK with CLEAR_TOP: if a lobby is already in the task, the activities above it are
        // cleared rather than a second lobby being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        name.getContext().startActivity(intent);
      }
    });
  }
}
