/*
 * Connects PreviewChannelActivity's optional views to its fields and routes clicks on the chat-now
 * layout, when present, to chatNowOnClick. unbind clears those fields and the click listener, and
 * a second call throws because the target is already cleared.
 */
package com.welbetia.ui.activities;

import android.support.v7.widget.ViewStubCompat;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zennonix.app.R;
import com.welbetia.ui.AvatarView;
import com.welbetia.ui.InlineImageTextView;

public class PreviewChannelActivity_ViewBinding<T extends PreviewChannelActivity> implements Unbinder {
  protected T target;

  private View chatNowView;

  public PreviewChannelActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Optional lookups return null when a view is not in the source, which the activity checks
    // before use.
    target.viewStubChatBot = Utils.findOptionalViewAsType(source, R.id.view_stub_preview_channel_header_bot, "field 'viewStubChatBot'", ViewStubCompat.class);
    target.channelRepresentativeName = Utils.findOptionalViewAsType(source, R.id.channel_representative_name, "field 'channelRepresentativeName'", InlineImageTextView.class);
    target.channelRepresentativeLabel = Utils.findOptionalViewAsType(source, R.id.channel_representative_description, "field 'channelRepresentativeLabel'", InlineImageTextView.class);
    target.channelRepresentativeAvatar = Utils.findOptionalViewAsType(source, R.id.channel_representative_avatar, "field 'channelRepresentativeAvatar'", AvatarView.class);
    View view;
    view = source.findViewById(R.id.layout_chat_now);
    if (view != null) {
      chatNowView = view;
      // The debouncing listener drops repeated clicks that arrive in quick succession.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public final void doClick(View p0) {
          target.chatNowOnClick();
        }
      });
    }
  }

  @Override
  public final void unbind() {
    T target = this.target;
    // Calling unbind twice is an error; the target is cleared at the end of the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewStubChatBot = null;
    target.channelRepresentativeName = null;
    target.channelRepresentativeLabel = null;
    target.channelRepresentativeAvatar = null;

    if(chatNowView != null){chatNowView.setOnClickListener(null);
    chatNowView = null;}

    this.target = null;
  }
}
