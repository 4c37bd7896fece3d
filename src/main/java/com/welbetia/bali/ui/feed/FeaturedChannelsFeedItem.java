package com.welbetia.bali.ui.feed;

import android.app.Activity;
import android.view.Menu;

import com.welbetia.model.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * View model of the popular channels row of the updates screen: three featured channels shown as
 * cards, placed at the position the account keeps (used as its timestamp).
 */
public final class FeaturedChannelsFeedItem extends FeedItem {
    private final List<Channel> channels;

    public FeaturedChannelsFeedItem(List<Channel> channels, long position) {
        super(FeedItemType.FEATUREDCHANNEL, position);
        this.channels = new ArrayList<>(channels);
    }

    /**
     * The row is known by its channels, so a new set of featured channels makes a new row.
     */
    @Override public final String getId() {
        StringBuilder id = new StringBuilder("featuredChannels");
        for (Channel channel : channels) {
            id.append('|').append(channel.uri);
        }
        return id.toString();
    }

    /**
     * The cards open their own channels; the row itself opens nothing.
     */
    @Override public final void open(Activity activity) {
    }

    @Override public final String getTitle(Activity activity) {
        return "";
    }

    /**
     * The row has no long-press menu.
     */
    @Override public final Integer[] getMenuFlags() {
        return null;
    }

    @Override public final void addMenuItems(Menu menu, Activity activity) {
    }

    @Override public final boolean onMenuItemClicked(int itemId, Activity activity) {
        return false;
    }

    public final List<Channel> getChannels() {
        return channels;
    }
}
