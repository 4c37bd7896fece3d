/*
 * Builds analytics parameters and events for feed ads; every parameter map starts with the key of
 * the current expanded-image variant from FeedsConfig.
 */
package com.welbetia.feeds;

import com.welbetia.analytics.BBMEvent;

import java.util.HashMap;

public final class FeedsRequests {

    public static HashMap<String, Object> createFeedParams() {
        HashMap<String, Object> feedParams = new HashMap<>();
        feedParams.put("bbm_feeds_image_A_B", FeedsConfig.getExpandedState().key);
        return feedParams;
    }

    /**
     * Adds the ad id to the shared feed parameters and wraps them in an ad click event.
     */
    public static BBMEvent createAdClickRequest(final String id){
        HashMap<String, Object> data = createFeedParams();
        data.put("ads_id", id);

        BBMEvent.Builder builder = new BBMEvent.Builder();
        builder.eventName = "BBMFeeds::ads::click";
        builder.properties = data;
        return builder.build();
    }
}
