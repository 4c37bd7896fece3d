/*
 * Builds search click events whose Plenty part carries a fixed EventAction.
 */
package com.welbetia.analytics;

import com.welbetia.analytics.BBMEvent.Builder;
import com.google.common.collect.ImmutableMap;

public final class SearchEvents {
    public static final BBMEvent searchClick(String searchTab, String category) {
        Builder builder = new Builder();
        // Example: tab "PEOPLE" and category "TOP" give "BBM::SEARCH::PEOPLE::TOP", and null
        // arguments print as "null".
        builder.eventName = String.format("BBM::SEARCH::%s::%s", new Object[]{searchTab, category});
        builder.sendToPlenty = false;
        builder.properties = ImmutableMap.of("EventAction", "Click");
        return builder.build();
    }
}
