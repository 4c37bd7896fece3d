/*
 * Inflates the channel invite chat bubble layout into itself and binds twelve child views by id.
 * Each bound view is handed out through its own getter so that other code can fill, style and wire
 * it. The class sets no text, visibility or listeners itself, and holds no state beyond these
 * references. The fields stay package-visible so that the generated binding class can assign them.
 */
package com.welbetia.messages.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zennonix.app.R;
import com.welbetia.ui.ObservingImageView;

public class BBMChannelInviteView extends FrameLayout {
    /**
     * Every field below is filled by ButterKnife.bind in the constructor and stays null until
     * then.
     */
    @BindView(R.id.channel_avatar) ObservingImageView channelAvatar;
    @BindView(R.id.channel_name) TextView channelName;
    @BindView(R.id.message_body) TextView messageBody;
    @BindView(R.id.invite_status) TextView inviteStatus;
    @BindView(R.id.message_date) TextView messageDate;
    @BindView(R.id.message_status) ImageView messageStatus;

    @BindView(R.id.channel_invite_divider) View dividerView;
    @BindView(R.id.invite_join) TextView inviteJoin;
    @BindView(R.id.invite_preview) TextView invitePreview;
    @BindView(R.id.button_container) ViewGroup buttonContainer;
    @BindView(R.id.channel_body) ViewGroup channelBody;
    @BindView(R.id.channel_description) TextView channelDescription;

    public BBMChannelInviteView(final Context context) {
        super(context);
        // Inflating with this as the root attaches the layout as children of this FrameLayout, so
        // the ids that bind searches for exist under it.
        LayoutInflater.from(getContext()).inflate(R.layout.new_chat_bubble_channel_invite, this);
        // Must follow inflation; if the order were swapped, the required lookups would find no
        // views.
        ButterKnife.bind(this);
    }

    public ObservingImageView getChannelAvatar() {
        return channelAvatar;
    }

    public TextView getChannelName(){
        return channelName;
    }

    public TextView getMessageBody(){
        return messageBody;
    }

    public TextView getInviteStatus() {
        return inviteStatus;
    }

    public TextView getMessageDate() { return messageDate; }

    public ImageView getMessageStatus() { return messageStatus; }

    public View getDividerView() {
        return dividerView;
    }

    public TextView getInviteJoin() {
        return inviteJoin;
    }

    public TextView getInvitePreview() {
        return invitePreview;
    }

    public ViewGroup getButtonContainer() {
        return buttonContainer;
    }

    public ViewGroup getChannelBody() {
        return channelBody;
    }

    public TextView getChannelDescription() {
        return channelDescription;
    }
}
