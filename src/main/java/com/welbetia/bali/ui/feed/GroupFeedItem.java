package com.welbetia.bali.ui.feed;

import android.app.Activity;
import android.view.Menu;

import com.welbetia.calendar.Group;
import com.welbetia.calendar.GroupUpdate;
import com.welbetia.util.ChatLogUtils;

/**
 * View model for displaying an update of a group (a member joined or left, a picture, a list item,
 * an event, a comment) on the updates screen. Ordered by the update's timestamp.
 */
public final class GroupFeedItem extends FeedItem {
    public final GroupUpdate update;
    public final Group group;

    public GroupFeedItem(GroupUpdate update, Group group) {
        super(FeedItemType.GROUP, update.timestamp);
        this.update = update;
        this.group = group;
    }

    @Override public final String getId() {
        return group.uri + "|" + update.getPrimaryKey();
    }

    /**
     * A tap on the row opens the group.
     */
    @Override public final void open(Activity activity) {
        ChatLogUtils.openGroupProfile(activity, group.uri);
    }

    @Override public final String getTitle(Activity activity) {
        return group.name;
    }

    @Override public final Integer[] getMenuFlags() {
        return new Integer[0];
    }

    @Override public final void addMenuItems(Menu menu, Activity activity) {
    }

    @Override public final boolean onMenuItemClicked(int itemId, Activity activity) {
        return false;
    }

    public final GroupUpdate getUpdate() {
        return update;
    }
}
