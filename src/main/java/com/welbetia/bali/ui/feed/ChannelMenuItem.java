/*
 * Wraps a channel post and its channel metadata as a CHANNEL feed item ordered by the post's
 * timestamp. The feed uses it for the title, the action-mode menu and menu clicks. It opens the
 * post, opens the channel, shares the post, or hides the channel's updates with an undo toast.
 */
package com.welbetia.bali.ui.feed;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import com.zennonix.app.Alaska;
import com.zennonix.app.R;
import com.welbetia.model.Channel;
import com.welbetia.model.ChannelPost;
import com.welbetia.model.DataStore;
import com.welbetia.util.ChannelUtils;
import com.welbetia.util.UiUtils;

/**
 * View model for displaying a channel post on the updates screen
 */
public final class ChannelMenuItem extends FeedItem {
    public final ChannelPost channel;
    private final Channel channelMeta;

    public ChannelMenuItem(ChannelPost channel, Channel channelMeta) {
        // The post's timestamp is passed unchanged, and adjustTimestamp below returns values as
        // is, so it stays the sort key.
        super(FeedItemType.CHANNEL, channel.timestamp);
        this.channel = channel;
        this.channelMeta = channelMeta;
    }

    @Override public final String getId() {
        return channel.id;
    }

    @Override public final void open(Activity activity) {
        ChannelUtils.openChannelPost(activity, channel.id, channel.channelUri, false);
    }

    @Override public final String getTitle(Activity activity) {
        return channelMeta.name;
    }

    @Override public final Integer[] getMenuFlags() {
        return new Integer[]{ R.menu.actionmode_feed_list_channel };
    }

    @Override public final void addMenuItems(Menu menu, Activity activity) {
        // A private channel's post cannot be shared by someone who does not own the channel, so
        // the share action is hidden for them.
        if (channelMeta.isPrivate && !channelMeta.isOwner) {
            menu.findItem(R.id.actionmode_feed_list_channel_share_post).setVisible(false);
        }
    }

    @Override public final boolean onMenuItemClicked(int itemId, Activity activity) {
        boolean wasMyItem = true;
        // Returns true for the three channel actions it handles and false for any other id, so the
        // caller can hand that id elsewhere.
        switch (itemId) {
            case R.id.actionmode_feed_list_channel_view_channel:
                ChannelUtils.openChannel(activity, channel.channelUri, com.google.common.base.Optional.absent());
                break;
            case R.id.actionmode_feed_list_channel_share_post:
                ChannelUtils.sharePost(activity, channel.channelUri, channel.id);
                break;
            case R.id.actionmode_feed_list_channel_hide:
                // Hides the channel's updates right away; the toast's undo button sends the same
                // request with false to show them again.
                Alaska.getMainModel().send(DataStore.AppRequestFactory.hideChannelUpdates(channel.channelUri, true));
                // The message is formatted from the "contact updates" string and the channel name.
                String format = activity.getString(R.string.update_list_dialog_contact_updates_hidden, activity.getString(R.string.update_list_dialog_contact_updates), channelMeta.name);
                String undo = activity.getString(R.string.conversation_button_toast_undo);
                UiUtils.showActionToast(activity, format, undo, new View.OnClickListener() {
                    @Override public final void onClick(View view) {
                        Alaska.getMainModel().send(DataStore.AppRequestFactory.hideChannelUpdates(channel.channelUri, false));
                    }
                });
                break;
            default:
                wasMyItem = false;
                break;
        }
        return wasMyItem;
    }

    @Override
    public final long adjustTimestamp(long timestamp) {
        return timestamp;
    }
    public final ChannelPost getChannel() {
        return channel;
    }
}
