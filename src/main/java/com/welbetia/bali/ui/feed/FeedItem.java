package com.welbetia.bali.ui.feed;

import android.app.Activity;
import android.view.Menu;

/**
 * View model of one row on the updates screen. Rows are ordered by timestamp, newest first.
 */
public abstract class FeedItem {
    public final FeedItemType type;
    public final long timestamp;

    protected FeedItem(FeedItemType type, long timestamp) {
        this.type = type;
        this.timestamp = adjustTimestamp(timestamp);
    }

    /**
     * For rows whose time comes as text (milliseconds); blank or unreadable text counts as 0.
     */
    protected FeedItem(FeedItemType type, String timestamp) {
        this(type, parseTimestamp(timestamp));
    }

    private static long parseTimestamp(String timestamp) {
        try {
            return timestamp == null || timestamp.trim().isEmpty() ? 0L : Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The ordering value kept for the given timestamp; unchanged unless a row says otherwise.
     */
    public long adjustTimestamp(long timestamp) {
        return timestamp;
    }

    public final FeedItemType getType() {
        return type;
    }

    public abstract String getId();

    public abstract void open(Activity activity);

    public abstract String getTitle(Activity activity);

    /**
     * The menu resources of the row's long-press menu.
     */
    public abstract Integer[] getMenuFlags();

    public abstract void addMenuItems(Menu menu, Activity activity);

    /**
     * @return whether the item id was one of this row's menu items
     */
    public abstract boolean onMenuItemClicked(int itemId, Activity activity);

    /**
     * The text the long-press menu copies; null when the row has no long-press menu.
     */
    public String getCopyText() {
        return getMenuFlags() == null ? null : "";
    }

    /**
     * Whether the row's picture shows at full size before the user expands or collapses it.
     */
    public boolean isExpandedByDefault() {
        return false;
    }
}
