/*
 * Defines fixed events for the top navigation tabs. Each has the same GA screen name and Fabric
 * event name, and all are built once at class initialisation.
 */
package com.welbetia.analytics;

import com.welbetia.analytics.BBMEvent.Builder;

public final class TopNavEvents {
    /**
     * The tab constants set no eventName, so they have no Plenty part. The order of the two setter
     * calls does not change the result.
     */
    public static final BBMEvent CHATS_ALL_TAB = new Builder().screenName("[Top Nav] - Chats - All").fabricEventName("[Top Nav] - Chats - All").build();
    public static final BBMEvent CHATS_GROUP_TAB = new Builder().screenName("[Top Nav] - Chats - Group").fabricEventName("[Top Nav] - Chats - Group").build();
    public static final BBMEvent CONTACTS_TAB = new Builder().fabricEventName("[Top Nav] - Contacts").screenName("[Top Nav] - Contacts").build();
    public static final BBMEvent DISCOVER_TAB = new Builder().fabricEventName("[Top Nav] - Discover").screenName("[Top Nav] - Discover").build();
    public static final BBMEvent FEEDS_ENTRANCE;
    public static final BBMEvent ME_TAB = new Builder().fabricEventName("[Top Nav] - Me").screenName("[Top Nav] - Me").build();

    static {
        // Only the feeds entrance also gets an eventName, which gives it a Plenty event with empty
        // properties and sendToPlenty true.
        Builder builder = new Builder().fabricEventName("[Top Nav] - Feeds");
        builder.screenName("[Top Nav] - Feeds");
        builder.eventName = "BBMFeeds::entrance::get";
        builder.sendToPlenty = true;
        FEEDS_ENTRANCE = builder.build();
    }
}
