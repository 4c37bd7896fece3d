/*
 * Builds channel statistics requests as JSON. buildStatsRequest only returns the JSON text for a
 * given time range, while requestChannelStats wraps the all-time parameters in a list and sends a
 * channelStats list request through the main model.
 */
package com.welbetia.ui.activities;

import com.zennonix.app.Alaska;
import com.zennonix.app.AppLogger;
import com.welbetia.model.DataStore;
import com.welbetia.model.Messages;
import com.welbetia.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelActivityHelper {

    public static String buildStatsRequest(String channelUri, String timeRange) {
        JSONObject request = new JSONObject();
        String requestString = "";
        try {
            request.put("timeRange", timeRange);
            request.put("channelUri", channelUri);

            requestString = JsonUtils.stringify(request);
        } catch (JSONException e) {
            AppLogger.logError(e);
        }
        return requestString;
    }

    //Request Channel stats for All Time
    public static void requestChannelStats(String channelUri) {
        ArrayList<JSONObject> getChannelsRequestList = new ArrayList<>();

        try {
            JSONObject request = new JSONObject();
            JSONObject params = new JSONObject();

            params.put("timeRange", "AllTime");
            params.put("channelUri", channelUri);

            // The parameters sit under the key id inside the outer object, and the list holds this
            // single entry.
            request.put("id", params);

            getChannelsRequestList.add(request);
        } catch (JSONException e) {
            AppLogger.logError(e);
        }

        Messages.ChannelKind.StatsRequest statsRequest = DataStore.AppRequestFactory.createListRequest(getChannelsRequestList, "channelStats");
        Alaska.getMainModel().send(statsRequest);
    }
}
